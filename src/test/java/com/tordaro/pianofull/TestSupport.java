/*
 * Everything here works through Robolectric's main looper, and waitUntil advances it in 10 ms
 * steps while the app's posted work completes. startMain waits for dialogs to close before drawing
 * the laid-out keyboards, and touches are then dispatched to the activity in window coordinates.
 * Reflection reaches through PianoSampler to the platform SoundPool, whose Robolectric shadow is
 * what tests inspect.
 */
package com.tordaro.pianofull;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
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
		// Only keyboards whose laidOut flag is set are drawn; per draw's note this places their
		// keys, which touches sent after startMain rely on.
		for (KeyboardView keyboard : activity.keyboardViews) if (keyboard.laidOut) draw(keyboard);
		return activity;
	}

	/** Runs the main looper until no progress dialog is showing. */
	static void waitForDialogs() {
		// Only the most recent dialog is checked, whatever its kind; no dialog at all counts as
		// done.
		waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog == null || !dialog.isShowing();
		});
	}

	static void waitUntil(BooleanSupplier condition) {
		// The 20-second limit is wall-clock time from System.currentTimeMillis, not looper time;
		// on expiry, fail throws AssertionError.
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
		// The bitmap is at least 1x1 because createBitmap throws for a zero width or height, which
		// an unmeasured view has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Sends a touch of fingers 0, 1, ... at the points x0, y0, x1, y1, ... of the view to the
	 * activity; a POINTER_DOWN or POINTER_UP action names its finger with {@link #finger}.
	 */
	static void touch(Activity activity, View view, int action, float... xy) {
		int[] origin = new int[2];
		// xy is relative to the view, and adding the view's window origin gives window
		// coordinates: a view at (0, 100) touched at (30, 40) sends (30, 140).
		view.getLocationInWindow(origin);
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = origin[0] + xy[2 * i];
			coords[i].y = origin[1] + xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time equals event time on every call, so a later MOVE or UP does not carry its
		// DOWN's time.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The action of the finger with this index going down or up while others stay. */
	static int finger(int action, int index) {
		// ACTION_POINTER_DOWN (5) for index 1 gives 5 | 1 << 8 = 261; touch gives pointer ids
		// equal to indices, so the index names the finger.
		return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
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
			// Looked up on SoundPoolPlayer.class rather than through field(), so this also works
			// when the player is a subclass such as OpenSLSoundPool.
			Field pool = SoundPoolPlayer.class.getDeclaredField("soundPool");
			pool.setAccessible(true);
			return shadowOf((android.media.SoundPool) pool.get(player));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
