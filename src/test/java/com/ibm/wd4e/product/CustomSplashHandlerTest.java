/*
 * Tests CustomSplashHandler outside a running platform. One test collects the package logger's
 * records to check that init reports the missing product and adds no widgets to the shell. The
 * other calls the private static buildVRMF by reflection and checks the version string it builds.
 */
package com.ibm.wd4e.product;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class CustomSplashHandlerTest {

	/**
	 * Outside a running platform there is no product: init logs it and sets up nothing else.
	 */
	@Test
	public void initWithoutProductLogsAndLeavesShellEmpty() {
		List<LogRecord> records = new ArrayList<>();
		Logger logger = Logger.getLogger("com.ibm.wd4e.product");
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}
			public void flush() {
			}
			public void close() {
			}
		};
		logger.addHandler(handler);
		Shell shell = new Shell(Display.getDefault());
		try {
			new CustomSplashHandler().init(shell);
		} finally {
			// Removing the handler in finally keeps later tests from adding to this list, even
			// when init throws.
			logger.removeHandler(handler);
		}
		assertEquals(1, records.size());
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertEquals("No product found", records.get(0).getMessage());
		assertEquals(0, shell.getChildren().length);
		shell.dispose();
	}

	/**
	 * The fix pack is the micro segment without its last two digits.
	 */
	@Test
	public void buildVRMFTakesFixPackFromMicro() throws Exception {
		Method buildVRMF = CustomSplashHandler.class.getDeclaredMethod("buildVRMF", int.class, int.class, int.class);
		buildVRMF.setAccessible(true);
		// The expected fix pack is 12 for micro 1203 and 0 for micro 99, which has only two
		// digits.
		assertEquals("2.1.12", buildVRMF.invoke(null, 2, 1, 1203));
		assertEquals("2.1.0", buildVRMF.invoke(null, 2, 1, 99));
	}
}
