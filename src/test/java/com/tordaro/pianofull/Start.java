package com.tordaro.pianofull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: Robolectric hosts the app, creates MainActivity, or the
 * screen named by -Dscreen, in landscape, and writes what its window shows to
 * target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "MainActivity");
		Class<? extends Activity> type = Class.forName("com.tordaro.pianofull." + screen).asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("instrument_name", System.getProperty("instrument", "grand_piano"));
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		TestSupport.waitForDialogs();
		View window = activity.getWindow().getDecorView();
		File file = new File("target/screen-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			TestSupport.draw(window).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
