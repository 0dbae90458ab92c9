package com.ibm.wd4e.product;

import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class SplashTest {

	/**
	 * Starts the product as the README's start command does and waits, at most five minutes, for
	 * a frame of the splash with the black version, a startup message and the progress bar. The
	 * platform paints the message only when a bundle event comes after it, so a start whose
	 * splash closed without it is made again.
	 */
	@Test
	public void splashShowsVersionMessageAndProgress() throws Exception {
		Robot robot = new Robot();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The 525x470 splash image is centred on the screen
		Rectangle splash = new Rectangle((screen.width - 525) / 2, (screen.height - 470) / 2, 525, 470);
		// One five-minute budget covers all starts together, not each start.
		long deadline = System.currentTimeMillis() + 300000;
		while (System.currentTimeMillis() < deadline) {
			Process eclipse = new ProcessBuilder("./start.sh").redirectErrorStream(true)
					.redirectOutput(new File("target/start.log")).start();
			try {
				boolean splashSeen = false;
				while (System.currentTimeMillis() < deadline) {
					BufferedImage frame = robot.createScreenCapture(splash);
					if (shows(frame, 305, 190, 40, 15, 0x000000, true) // version
							&& shows(frame, 20, 412, 485, 20, 0xd2d7ff, true) // startupMessageRect
							&& shows(frame, 20, 440, 485, 15, 0x808080, false)) // progress bar on the grey image
						return;
					// A grey top-left pixel means the splash is on screen. Once it has been seen
					// and is then gone, this start is abandoned and a new one made.
					boolean grey = shows(frame, 0, 0, 1, 1, 0x808080, true);
					if (splashSeen && !grey)
						break;
					splashSeen |= grey;
				}
			} finally {
				// Waiting for the killed process keeps the next start from overlapping this one.
				eclipse.destroyForcibly().waitFor();
			}
		}
		fail("no frame of the splash showed the version, a message and the progress bar");
	}

	/**
	 * Whether a pixel in the area has the colour (equal) or another colour (not equal).
	 */
	private static boolean shows(BufferedImage frame, int x, int y, int width, int height, int rgb, boolean equal) {
		for (int i = x; i < x + width; i++)
			for (int j = y; j < y + height; j++)
				if (((frame.getRGB(i, j) & 0xffffff) == rgb) == equal)
					return true;
		return false;
	}
}
