/*
 * Sets up the product splash screen and paints a short version string onto it. init places the
 * progress bar and message areas and sets the text color, then attaches a paint listener that
 * draws the text from buildVRMF. buildVRMF first asks the p2 profile of the running installation
 * for the installable unit whose id is PRODUCT_ID. If that yields no usable version it falls back
 * to the bundle version, and otherwise returns an empty string. The font is created once in init
 * and disposed together with the splash content.
 */
package com.ibm.wd4e.product;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.BasicSplashHandler;

/**
 * Standard splash handler for eclipse-based applications
 *
 */
public class CustomSplashHandler extends BasicSplashHandler {

	public static final String copyright =
			"Licensed Materials - Property of Acme.  " +
					"\u00A9 Copyright Acme Software 2018. All rights reserved.  " +
					"US Government Users Restricted Rights - " +
					"Use, duplication or disclosure restricted by GSA ADP Schedule " +
					"Contract with Acme Software.";

	private static final Logger LOGGER = Logger.getLogger(CustomSplashHandler.class.getPackage().getName());
	private static final String PRODUCT_ID = "com.ibm.wd4e";
	@Override
	public void init(Shell splash) {
		// The calls below use getContent and the setters, which rely on the shell that super.init
		// stores, so this call must come first.
		super.init(splash);

		IProduct product = Platform.getProduct();
		// Without a product, nothing is configured: there is no rectangle, color or version text.
		if (product == null) {
			LOGGER.logp(Level.SEVERE, CustomSplashHandler.class.getName(), "init", "No product found");
			return;
		}
		final String messageRectangleString = product.getProperty("startupMessageRect"); //$NON-NLS-1$
		
		final int PBWIDTH = 485;
		
		setProgressRect( new Rectangle(20,440,PBWIDTH,15) );
		// When the property is missing or can't be parsed as x,y,width,height, the fallback
		// rectangle 45,35,300,20 is used.
		final Rectangle messageRect = StringConverter.asRectangle(messageRectangleString, new Rectangle(45,35,300,20));
		setMessageRect(messageRect );
		final int foregroundColorInteger = 0xd2d7ff;
		// The packed 0xRRGGBB value is split by mask and shift, for example (0xd2d7ff &
		// 0xff0000)>>16 gives 210.
		setForeground(new RGB((foregroundColorInteger & 0xff0000)>>16, (foregroundColorInteger & 0xff00)>>8, foregroundColorInteger & 0xff));
		
		// Draw version info over graphic
		final String vrmfValue = buildVRMF();
		// The listener draws the vrmfValue that buildVRMF gave once at init at 305,190 on every repaint,
		// in one Font that is disposed with the content.
		final Font font = new Font(getContent().getDisplay(), "Lucida Console", 10, SWT.NONE);
		// SWT fonts hold operating-system handles and are not released by garbage collection, so
		// disposal is tied to the content.
		getContent().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		getContent().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// The text is drawn in black, independent of the foreground set for the progress
				// message.
				e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
				e.gc.setFont(font);
				// Passing true draws the text with a transparent background so the splash image
				// shows behind it.
				e.gc.drawText(vrmfValue, 305, 190, true);
				
			}
		});
	}

	private String buildVRMF() {
		//Look for version from ProvisioningUI. This will give the version from the running installation
		Version productVersion = getProductVersion();
		// The first three segments must all be Integers, because p2 versions may hold other
		// segment types.
		if (productVersion != null && productVersion.getSegmentCount() >= 3) {
			Comparable<?> major = productVersion.getSegment(0);
			Comparable<?> minor = productVersion.getSegment(1);
			Comparable<?> micro = productVersion.getSegment(2);
			if (major instanceof Integer && minor instanceof Integer && micro instanceof Integer) {
				return buildVRMF((Integer)major, (Integer)minor, (Integer)micro);
			}
		}

		//If that doesn't work, we use this bundle version
		org.osgi.framework.Version brandingVersion = Activator.getDefault().getBundle().getVersion();
		// If the p2 lookup returned nothing usable, the version comes from the bundle returned by
		// Activator.getDefault.
		if (brandingVersion != null)
			return buildVRMF(brandingVersion.getMajor(), brandingVersion.getMinor(), brandingVersion.getMicro());

		//Didn't find anything, let's not show any version info
		return "";
	}

	private static String buildVRMF(int major, int minor, int micro) {
		// The fix pack is the micro segment without its last two digits
		int fixpack = micro / 100;
		// For example, major 9, minor 1 and micro 1234 give 9.1.12, and any micro below 100 gives
		// fix pack 0.
		return major + "." + minor + "." + fixpack;
	}

	/**
	 * Each step of the lookup returns null as soon as a link in the UI, session, agent, registry,
	 * profile or query chain is absent.
	 */
	private Version getProductVersion() {
		ProvisioningUI provisioningUI = ProvisioningUI.getDefaultUI();
		if (provisioningUI == null)
			return null;
		String profileId = provisioningUI.getProfileId();
		ProvisioningSession session = provisioningUI.getSession();
		if (profileId == null || session == null)
			return null;
		IProvisioningAgent provisioningAgent = session.getProvisioningAgent();
		if (provisioningAgent == null)
			return null;
		IProfileRegistry registry = (IProfileRegistry) provisioningAgent.getService(IProfileRegistry.SERVICE_NAME);
		if (registry == null)
			return null;
		IProfile profile = registry.getProfile(profileId);
		if (profile == null)
			return null;
		IQuery<IInstallableUnit> iuProductQuery = QueryUtil.createIUProductQuery();
		// A null progress monitor is passed, so the query runs without progress reporting.
		IQueryResult<IInstallableUnit> iuProductQueryResult = profile.query(iuProductQuery, null);
		if (iuProductQueryResult == null)
			return null;
		for (Iterator<IInstallableUnit> it = iuProductQueryResult.iterator(); it.hasNext();) {
			IInstallableUnit u = it.next();
			// The first product unit whose id matches wins, and its version is returned unchanged.
			if (PRODUCT_ID.equals(u.getId()))
				return u.getVersion();
		}
		return null;
	}
}
