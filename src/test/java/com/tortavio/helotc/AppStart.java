/*
 * Launches BaseActivity, then waits until the engine has a popup set plus one more second of
 * drawing, and saves the engine's off-screen bitmap as a PNG. When the activity made no engine, it
 * reports the unsupported screen instead.
 */
package com.tortavio.helotc;

import android.graphics.Bitmap;

import com.tortavio.gtuitoolkit.GTUIEngine;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric on an 800x480 landscape screen, lets the engine draw, and
 * writes what it drew to target/screen.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		ActivityController<BaseActivity> controller = Host.launch();
		GTUIEngine engine = controller.get().getEngine();
		if (engine != null) {
			// mPopup and mOffScreenBitmap are private, so they are read through Host.field; the
			// wait ends once a popup is set.
			Host.waitFor(() -> Host.field(engine, GTUIEngine.class, "mPopup") != null);
			Thread.sleep(1000);
		}
		controller.pause();
		File screen = new File("target/screen.png");
		if (engine != null) {
			Bitmap frame = (Bitmap) Host.field(engine, GTUIEngine.class, "mOffScreenBitmap");
			try (FileOutputStream out = new FileOutputStream(screen)) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("The control screen is in " + screen.getAbsolutePath());
		} else {
			System.out.println("No layout fits this screen: the app shows its unsupported screen.");
		}
		// Stops and destroys the activity so the test leaves nothing running.
		controller.stop().destroy();
	}
}
