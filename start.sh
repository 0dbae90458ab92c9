#!/bin/bash
# Builds the plug-in, assembles the Eclipse platform from Maven Central under target/eclipse
# and starts the product, whose splash this plug-in draws.
set -e
cd "$(dirname "$0")"
E=$PWD/target/eclipse P=$PWD/target/eclipse/plugins
rm -rf $E
mvn -B -q package dependency:copy-dependencies dependency:copy -DskipTests -DincludeScope=runtime -DoutputDirectory=$P \
	-Dartifact=org.eclipse.platform:org.eclipse.equinox.launcher.gtk.linux.$(uname -m):1.2.900
cp target/com.ibm.wd4e.product-*.jar $P
rm $P/animal-sniffer-* $P/batik-shared-*
# The jars that are not OSGi bundles get a manifest that exports all their packages
for j in $P/batik-*.jar $P/xml*.jar; do
	n=$(basename $j .jar) v=${n##*-} n=${n%-*}
	echo "Bundle-ManifestVersion: 2
Bundle-SymbolicName: org.apache.${n//-/.}
Bundle-Version: $v
DynamicImport-Package: *
Export-Package: $(unzip -Z1 $j '*.class' | sed 's|/[^/]*$||' | sort -u | tr / . | sed "s/$/;version=$v/" | paste -sd, | sed 's/,/,\n /g')" > $E/mf
	"$JAVA_HOME/bin/jar" ufm $j $E/mf
done
mkdir $E/configuration
for j in $(cd $P && ls); do
	case $j in
	org.eclipse.osgi-*|*launcher*) ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*|*spifly*) echo "reference:file:$j@2:start";;
	org.eclipse.core.runtime-*) echo "reference:file:$j@start";;
	*) echo "reference:file:$j";;
	esac
done | paste -sd, | sed 's/^/osgi.bundles=/' > $E/configuration/config.ini
echo "osgi.framework=file:$(ls $P/org.eclipse.osgi-*)
osgi.bundles.defaultStartLevel=4
eclipse.product=com.ibm.wd4e.product.product" >> $E/configuration/config.ini
unzip -q $P/*launcher.gtk*.jar '*.so' -d $E
exec "$JAVA_HOME/bin/java" -jar $P/org.eclipse.equinox.launcher-1.8.0.jar -install $E -showsplash splash.bmp \
	--launcher.library $E/eclipse_*.so -data target/workspace
