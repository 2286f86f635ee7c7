package com.tordaro.pianofull;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tordaro.soundpool.SoundPoolPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** Starts the app as the launcher does and drives it the way a user does. */
class TestSupport {

	/** Starts MainActivity and waits until its instrument has loaded. */
	static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForDialogs();
		for (KeyboardView keyboard : activity.keyboardViews) if (keyboard.laidOut) draw(keyboard);
		return activity;
	}

	/** Runs the main looper until no progress dialog is showing. */
	static void waitForDialogs() {
		waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog == null || !dialog.isShowing();
		});
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			SystemClock.sleep(5);
		}
	}

	/** Draws the view as the screen would, which also places the keys. */
	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Sends a one-finger touch at a point of the view to the activity. */
	static void touch(Activity activity, View view, int action, float x, float y) {
		int[] origin = new int[2];
		view.getLocationInWindow(origin);
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, origin[0] + x, origin[1] + y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The shadow of the sampler's sound pool, which records what was played. */
	static ShadowSoundPool soundPool() {
		SoundPoolPlayer player = (SoundPoolPlayer) field(PianoSampler.instance, "soundPool");
		try {
			Field pool = SoundPoolPlayer.class.getDeclaredField("soundPool");
			pool.setAccessible(true);
			return shadowOf((android.media.SoundPool) pool.get(player));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
