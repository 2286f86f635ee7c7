/*
 * Plays one key in the middle of the keyboard. Through Robolectric's SoundPool shadow it checks
 * that the grand piano sample loaded for the nearest note was played, at a rate shifted by the
 * distance in semitones. Lifting the finger must clear the pressed flag, and the sampler must
 * later drop its stream.
 */
package com.tordaro.pianofull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainActivityTest {

	/** The grand piano's samples and the keys they are loaded for. */
	static final int[][] GRAND_PIANO = { { R.raw.e2, 7 }, { R.raw.a2, 12 }, { R.raw.d3, 17 }, { R.raw.g3, 22 },
			{ R.raw.c4, 27 }, { R.raw.f4, 32 }, { R.raw.a_sharp_4, 37 }, { R.raw.d_sharp_5, 42 }, { R.raw.g_sharp_5, 47 },
			{ R.raw.c_sharp_6, 52 }, { R.raw.g_sharp_6, 59 }, { R.raw.e7, 67 }, { R.raw.c_sharp_8, 76 } };

	@Test
	public void touchingAKeyPlaysItsSampleAndLiftingReleasesIt() {
		MainActivity activity = TestSupport.startMain();
		KeyboardView keyboard = activity.keyboardViews[0];
		int x = keyboard.getWidth() / 2, y = keyboard.keyboardHeight - 5;
		PianoKey key = keyboard.keyAt(x, y);
		assertNotNull(key);

		TestSupport.touch(activity, keyboard, MotionEvent.ACTION_DOWN, x, y);
		assertTrue(key.pressed);
		// Strict less-than, so a key halfway between two samples uses the lower one, which comes
		// first in the table.
		int[] nearest = GRAND_PIANO[0];
		for (int[] sample : GRAND_PIANO) {
			if (Math.abs(sample[1] - key.midiNote) < Math.abs(nearest[1] - key.midiNote)) nearest = sample;
		}
		ShadowSoundPool pool = TestSupport.soundPool();
		assertTrue(pool.wasResourcePlayed(nearest[0]));
		// The rate is 2^(semitones / 12). For example, key 29 played from the sample for 27 gives
		// 2^(2/12) ≈ 1.1225.
		assertEquals(Math.pow(2, (key.midiNote - nearest[1]) / 12.0), pool.getResourcePlaybacks(nearest[0]).get(0).rate, 1e-4);

		TestSupport.touch(activity, keyboard, MotionEvent.ACTION_UP, x, y);
		assertFalse(key.pressed);
		// The sampler's thread fades the released note out and then forgets its stream.
		int[] streams = (int[]) TestSupport.field(PianoSampler.instance, "streamIds");
		// The test polls, because the fade runs on the sampler's own thread and the stream is only
		// cleared at its end.
		TestSupport.waitUntil(() -> streams[key.midiNote] == -1);
	}
}
