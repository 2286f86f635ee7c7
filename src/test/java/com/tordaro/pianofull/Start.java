/*
 * Starts the local instrument server before any activity, so requests made during setup already
 * use its proxy settings, then builds MainActivity and, for any other screen, the named activity
 * once the instrument list has been fetched, and saves the last built activity's window as a PNG.
 */
package com.tordaro.pianofull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;


import com.tordaro.stubs.InstrumentServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: Robolectric hosts the app, with the instrument server
 * stand-in, creates MainActivity in landscape, opens from it the screen named by -Dscreen, if any,
 * and writes what the window shows to target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		InstrumentServer.start();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitForDialogs();
		// Any value other than MainActivity is taken as a simple class name in
		// com.tordaro.pianofull; an unknown name throws ClassNotFoundException at Class.forName.
		String screen = System.getProperty("screen", "MainActivity");
		if (!screen.equals("MainActivity")) {
			// Reached from the main screen, after its instrument panel has fetched the list.
			shadowOf(activity).clickMenuItem(R.string.menu_instruments);
			// If the list never arrives, TestSupport.waitUntil fails the run after its 20-second
			// limit.
			TestSupport.waitUntil(() -> InstrumentPanel.instance.instruments != null);
			Intent intent = new Intent(activity, Class.forName("com.tordaro.pianofull." + screen));
			intent.putExtra("instrument_name", System.getProperty("instrument", "grand_piano"));
			// Built straight from the intent rather than started by the first activity; asSubclass
			// throws ClassCastException if the named class isn't an Activity.
			activity = Robolectric.buildActivity(Class.forName("com.tordaro.pianofull." + screen).asSubclass(Activity.class), intent).setup().get();
			TestSupport.waitForDialogs();
		}
		View window = activity.getWindow().getDecorView();
		File file = new File("target/screen-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			TestSupport.draw(window).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
