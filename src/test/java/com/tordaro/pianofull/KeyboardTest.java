/*
 * Drives the keyboard through a running MainActivity under Robolectric and checks key, sound,
 * scroll and settings behaviour. TestSupport sends touches. The test reads each key's pressed
 * flag, and it reads the sampler's private per-note arrays by reflection. Settings are written
 * into the default SharedPreferences before startMain, or before a pause and resume, because the
 * activity reads them at those points. The scroll checks draw the view frame after frame until
 * scrollPos reaches targetScrollPos. The landscape 640×360 dp qualifier fixes the screen that the
 * pixel positions such as 200, 280 and 520 depend on.
 */
package com.tordaro.pianofull;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Play, scroll, two keyboards, damper pedal and settings, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardTest {

	/**
	 * Lets a test pause and resume an activity directly, so changed settings are read again
	 * without recreating the activity.
	 */
	static final Instrumentation host = ShadowInstrumentation.getInstrumentation();

	/**
	 * A Boolean is stored as a boolean and any other value is cast to String, so another type
	 * throws ClassCastException.
	 */
	static void setting(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else editor.putString(key, (String) value);
		// commit writes synchronously, so the value is already there when the next startMain or
		// resume reads it.
		editor.commit();
	}

	/** The sampler's stream of a key, -1 while it is silent. */
	static int stream(PianoKey key) {
		// Indexed by midiNote. PianoSampler.instance only exists once an activity has started.
		return ((int[]) TestSupport.field(PianoSampler.instance, "streamIds"))[key.midiNote];
	}

	/**
	 * True while the sampler fades a released note. It is read by reflection in the same way as
	 * stream.
	 */
	static boolean fading(PianoKey key) {
		return ((boolean[]) TestSupport.field(PianoSampler.instance, "releasing"))[key.midiNote];
	}

	/** A quick horizontal slide of one finger at height y of the keyboard. */
	static void swipe(MainActivity activity, KeyboardView keyboard, int y, int... xs) {
		// The first x is the down and the middle xs are moves. The up repeats the last x, so the
		// finger lifts where it last moved.
		TestSupport.touch(activity, keyboard, ACTION_DOWN, xs[0], y);
		for (int i = 1; i < xs.length; i++) TestSupport.touch(activity, keyboard, ACTION_MOVE, xs[i], y);
		TestSupport.touch(activity, keyboard, ACTION_UP, xs[xs.length - 1], y);
	}

	/** Draws the keyboard until its scrolling comes to rest. */
	static void settle(KeyboardView keyboard) {
		// Each poll draws one frame. The exit test is exact float equality between the two
		// positions.
		TestSupport.waitUntil(() -> {
			TestSupport.draw(keyboard);
			return keyboard.scrollPos == keyboard.targetScrollPos;
		});
		// One more frame after rest, so that every key.x reflects the final scroll before callers
		// inspect it.
		TestSupport.draw(keyboard);
	}

	static boolean whiteKeyAtLeftEdge(KeyboardView keyboard) {
		// A white key counts as aligned when its left edge is within one pixel of x = 0.
		for (PianoKey key : keyboard.whiteKeys) if (Math.abs(key.x) <= 1) return true;
		return false;
	}

	@Test
	public void severalFingersPlayTogetherAndASlidingFingerMovesToTheNextKey() {
		// Set before startMain, because the activity takes the setting at start.
		setting("vibrate", true);
		MainActivity activity = TestSupport.startMain();
		KeyboardView keyboard = activity.keyboardViews[0];
		// A height near the lower edge of the keys. The three keys are then taken 80 px apart
		// along it.
		int y = keyboard.keyboardHeight - 30;
		PianoKey first = keyboard.keyAt(200, y), second = keyboard.keyAt(280, y), third = keyboard.keyAt(360, y);

		TestSupport.touch(activity, keyboard, ACTION_DOWN, 200, y);
		// finger builds the pointer action for index 1. Coordinate pairs are given in pointer
		// order, so pointer 0 stays on the first key.
		TestSupport.touch(activity, keyboard, TestSupport.finger(ACTION_POINTER_DOWN, 1), 200, y, 280, y);
		assertTrue(first.pressed && second.pressed);
		assertTrue(stream(first) != -1 && stream(second) != -1);
		// The vibrator shadow keeps the last requested duration. Each key press is expected to ask
		// for 20 ms.
		assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Pointer 1 slides from 280 to 360 while pointer 0 holds still. The key it leaves starts
		// fading, and the key it reaches gets its own stream.
		TestSupport.touch(activity, keyboard, ACTION_MOVE, 200, y, 360, y);
		assertTrue(first.pressed && !second.pressed && third.pressed);
		assertTrue(fading(second) && stream(third) != -1);

		// Pointer 1 lifts first, then pointer 0 with a plain ACTION_UP, so both ways of lifting a
		// finger are covered.
		TestSupport.touch(activity, keyboard, TestSupport.finger(ACTION_POINTER_UP, 1), 200, y, 360, y);
		TestSupport.touch(activity, keyboard, ACTION_UP, 200, y);
		assertFalse(first.pressed || third.pressed);
		assertTrue(fading(first) && fading(third));

		// A cancel, as when the system takes the gesture over, releases the keys of all fingers.
		TestSupport.touch(activity, keyboard, ACTION_DOWN, 200, y);
		TestSupport.touch(activity, keyboard, TestSupport.finger(ACTION_POINTER_DOWN, 1), 200, y, 280, y);
		// The cancel lists both pointers. Every held key must be released as if each finger had
		// lifted.
		TestSupport.touch(activity, keyboard, ACTION_CANCEL, 200, y, 280, y);
		assertFalse(first.pressed || second.pressed);
		assertTrue(fading(first) && fading(second));
	}

	@Test
	public void keysOutsideTheInstrumentsRangeAreShadedAndSilent() {
		MainActivity activity = TestSupport.startMain();
		KeyboardView keyboard = activity.keyboardViews[0];
		// Three quarters down the keys. The x positions 200 and 520 are chosen to fall on either
		// side of note 36.
		int y = keyboard.keyboardHeight * 3 / 4;
		PianoKey outside = keyboard.keyAt(200, y), inside = keyboard.keyAt(520, y);
		// As a loaded custom instrument does: it sounds from note 36 to 60.
		MainActivity.currentInstrument = Instrument.createCustom("custom");
		assertTrue(outside.midiNote < 36 && inside.midiNote >= 36);
		// Every key is repainted so that the new instrument's range is visible in the next bitmap.
		keyboard.requestFullRedraw();
		Bitmap screen = TestSupport.draw(keyboard);
		// The shaded key must be clearly darker: its red channel is more than 60 below that of the
		// in-range key.
		assertTrue(Color.red(screen.getPixel(200, y)) < Color.red(screen.getPixel(520, y)) - 60);

		// The out-of-range key is touched and lifted first. Its stream stays -1, so no sound was
		// ever started for it.
		TestSupport.touch(activity, keyboard, ACTION_DOWN, 200, y);
		TestSupport.touch(activity, keyboard, ACTION_UP, 200, y);
		TestSupport.touch(activity, keyboard, ACTION_DOWN, 520, y);
		assertFalse(outside.pressed);
		assertEquals(-1, stream(outside));
		assertTrue(inside.pressed && stream(inside) != -1);
	}

	@Test
	public void aSwipeOnTheSlideStripScrollsSnapsToAWhiteKeyAndIsKeptAcrossARestart() {
		MainActivity activity = TestSupport.startMain();
		KeyboardView keyboard = activity.keyboardViews[0];
		// scrollBars is private and holds one bar per keyboard. Index 0 belongs to the first
		// keyboard.
		View bar = ((View[]) TestSupport.field(activity, "scrollBars"))[0];
		float start = keyboard.targetScrollPos;
		// y = 12 lies in the slide strip along the top of the keys. A 100 px left swipe must lower
		// scrollPos by more than 100 once it settles.
		swipe(activity, keyboard, 12, 400, 350, 300);
		settle(keyboard);
		assertTrue(keyboard.scrollPos < start - 100);
		assertTrue(whiteKeyAtLeftEdge(keyboard));
		// The first strip scroll shows a hint toast about the scroll modes.
		assertEquals(activity.getString(R.string.toast_check_scroll_modes), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Advancing the main looper two seconds runs the delayed hide of the bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// Pausing stores the scroll position. A freshly started activity must come back within 1
		// px of it.
		host.callActivityOnPause(activity);
		MainActivity again = TestSupport.startMain();
		assertEquals(keyboard.targetScrollPos, again.keyboardViews[0].targetScrollPos, 1);
		swipe(again, again.keyboardViews[0], 12, 400, 350, 300);
		// The toast count covers both activities, so the hint stays shown only once after a
		// restart.
		assertEquals("the hint shows once", 1, ShadowToast.shownToastCount());
	}

	@Test
	public void inBendModeTheLeadFingerDragsTheKeyboard() {
		// In bend mode, a finger moving on the keys themselves, not the strip, scrolls the
		// keyboard.
		setting("scrollMode", "bend");
		MainActivity activity = TestSupport.startMain();
		KeyboardView keyboard = activity.keyboardViews[0];
		float start = keyboard.targetScrollPos;
		int y = keyboard.keyboardHeight - 30;
		// A 160 px slide to the left at key height, in 20 and 60 px steps.
		swipe(activity, keyboard, y, 400, 380, 360, 300, 240);
		settle(keyboard);
		assertTrue(keyboard.scrollPos < start - 60);
		assertTrue(whiteKeyAtLeftEdge(keyboard));
	}

	/** Settings are read again when the main screen returns from the settings screen. */
	static void returnFromSettings(MainActivity activity) {
		// MainActivity reads the settings again in this pause and resume cycle.
		host.callActivityOnPause(activity);
		host.callActivityOnResume(activity);
	}

	@Test
	public void theScrollBarChosenInSettingsMovesItsKeyboardWhereItIsTapped() {
		setting("keyboards", "2");
		MainActivity activity = TestSupport.startMain();
		KeyboardView upper = activity.keyboardViews[0], lower = activity.keyboardViews[1];
		// The second bar belongs to the lower keyboard. The scroll mode is set after start, so
		// only the return from settings applies it.
		View bar = ((View[]) TestSupport.field(activity, "scrollBars"))[1];
		setting("scrollMode", "scrollbar");
		returnFromSettings(activity);
		// The test waits until layout has placed the bar level with the bottom of the lower
		// keyboard, so the touches below land on it.
		TestSupport.waitUntil(() -> bar.getBottom() == lower.getBottom());
		float upperStart = upper.targetScrollPos;
		// White key 8 of 52 lies under x = 100; the keyboard centres its window on it.
		TestSupport.touch(activity, bar, ACTION_DOWN, 100, bar.getHeight() / 2);
		TestSupport.touch(activity, bar, ACTION_UP, 100, bar.getHeight() / 2);
		// Integer division. With 7 keys on screen, for example, the first white key would be 8 - 3
		// = 5.
		assertEquals(8 - lower.keysOnScreen / 2, lower.getFirstWhiteKey());
		// Exact comparison: a bar tap on the lower keyboard must not move the upper one at all.
		assertEquals(upperStart, upper.targetScrollPos, 0);
		assertTrue(MainActivity.scrollChanged);
		settle(lower);
		assertTrue(whiteKeyAtLeftEdge(lower));

		// Dropping to one keyboard and back to two must show the lower bar again.
		setting("keyboards", "1");
		returnFromSettings(activity);
		setting("keyboards", "2");
		returnFromSettings(activity);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void twoKeyboardsScrollAloneOrTogetherWhenLinked() {
		setting("keyboards", "2");
		MainActivity activity = TestSupport.startMain();
		KeyboardView upper = activity.keyboardViews[0], lower = activity.keyboardViews[1];
		// damperPedals is private. The upper keyboard's pedal image is the upside-down bitmap.
		ImageView upperPedal = ((ImageView[]) TestSupport.field(activity, "damperPedals"))[0];
		assertSame(KeyImages.damperPedalUpsideDown, ((BitmapDrawable) upperPedal.getDrawable()).getBitmap());
		float upperStart = upper.targetScrollPos, lowerStart = lower.targetScrollPos;
		// The lower keyboard's strip lies 8 px above its bottom, unlike the strip at y = 12 used
		// for a single keyboard.
		int strip = lower.keyboardHeight - 8;
		swipe(activity, lower, strip, 400, 350, 300);
		assertTrue(lower.targetScrollPos < lowerStart - 100);
		assertEquals(upperStart, upper.targetScrollPos, 0);

		// Linked keyboards continue each other. The lower one starts keysOnScreen white keys after
		// the upper one, before and after a swipe.
		setting("keyboards", "linked");
		returnFromSettings(activity);
		assertEquals(lower.getFirstWhiteKey(), upper.getFirstWhiteKey() + lower.keysOnScreen);
		float lowerBefore = lower.targetScrollPos, upperBefore = upper.targetScrollPos;
		swipe(activity, lower, strip, 400, 350, 300);
		// One swipe on the lower strip now moves both keyboards by more than 100 px.
		assertTrue(lower.targetScrollPos < lowerBefore - 100 && upper.targetScrollPos < upperBefore - 100);
		assertEquals(lower.getFirstWhiteKey(), upper.getFirstWhiteKey() + lower.keysOnScreen);
	}

	@Test
	public void theDamperPedalKeepsReleasedKeysSoundingUntilItIsLifted() {
		MainActivity activity = TestSupport.startMain();
		// Recording is switched on so that the pedal and note events can be checked at the end.
		// The second click on the same item stops it.
		shadowOf(activity).clickMenuItem(R.string.menu_record);
		KeyboardView keyboard = activity.keyboardViews[0];
		ImageView pedal = ((ImageView[]) TestSupport.field(activity, "damperPedals"))[0];
		int y = keyboard.keyboardHeight - 30;
		PianoKey key = keyboard.keyAt(300, y);

		// A finger held at x = 60 keeps the damper pedal down, as the pressed pedal image shows.
		TestSupport.touch(activity, keyboard, ACTION_DOWN, 60, y);
		assertSame(KeyImages.damperPedalDown, ((BitmapDrawable) pedal.getDrawable()).getBitmap());
		TestSupport.touch(activity, keyboard, TestSupport.finger(ACTION_POINTER_DOWN, 1), 60, y, 300, y);
		TestSupport.touch(activity, keyboard, TestSupport.finger(ACTION_POINTER_UP, 1), 60, y, 300, y);
		// A key released under the pedal is no longer pressed. It also does not fade and keeps its
		// stream.
		assertFalse(key.pressed);
		assertFalse(fading(key));
		assertNotEquals(-1, stream(key));

		// Lifting the pedal finger restores the resting image, and the held note must then fade
		// until its stream is freed.
		TestSupport.touch(activity, keyboard, ACTION_UP, 60, y);
		assertSame(KeyImages.damperPedal, ((BitmapDrawable) pedal.getDrawable()).getBitmap());
		TestSupport.waitUntil(() -> stream(key) == -1);

		List<Byte> types = new ArrayList<Byte>();
		for (int i = 0; i < activity.currentRecording.eventCount; i++) {
			// Types below 4 are kept and higher types are left out. The expected order is pedal
			// down (2), note-on (0), note-off (1), pedal up (3).
			if (activity.currentRecording.types[i] < 4) types.add(activity.currentRecording.types[i]);
		}
		assertEquals(List.of((byte) 2, (byte) 0, (byte) 1, (byte) 3), types);
		shadowOf(activity).clickMenuItem(R.string.menu_record);
	}

	@Test
	public void theSettingsScreenChangesTheKeysOnScreen() {
		MainActivity activity = TestSupport.startMain();
		// The settings item starts the preferences activity. The test builds that activity from
		// the same intent and pauses the main one, as a real switch would.
		shadowOf(activity).clickMenuItem(R.string.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		host.callActivityOnPause(activity);
		AdvancedPreferencesActivity settings = Robolectric.buildActivity(AdvancedPreferencesActivity.class, intent).setup().get();
		PreferenceGroup screen = settings.getPreferenceScreen();
		String[] keys = new String[screen.getPreferenceCount()];
		for (int i = 0; i < keys.length; i++) keys[i] = screen.getPreference(i).getKey();
		// The exact order of the preference keys on the screen.
		assertArrayEquals(new String[] { "numKeysOnScreen", "showLabels", "releaseType", "soundVolume", "transpose", "pitchMultiplier",
				"releaseMultiplier", "soundOnFingerMove", "vibrate", "scrollMode", "keyboards", "midiOutput", "midiMode", "midiOutputOnly",
				"useNativeSampleRate", "useRealScreenSize" }, keys);
		((ListPreference) settings.findPreference("numKeysOnScreen")).setValue("14");
		// On resume the keyboard takes the new count of 14 white keys.
		host.callActivityOnResume(activity);
		KeyboardView keyboard = activity.keyboardViews[0];
		TestSupport.draw(keyboard);
		int shown = 0;
		// A white key counts as shown when it lies within the view, with 2 px of slack at each
		// edge.
		for (PianoKey key : keyboard.whiteKeys) if (key.x > -2 && key.x + key.keyWidth < keyboard.getWidth() + 2) shown++;
		assertEquals(14, shown);

		// "Real screen size" lays the keys out on the real width at the first return.
		Display display = activity.getWindowManager().getDefaultDisplay();
		// The real width is made 5/4 of the reported width.
		shadowOf(display).setRealWidth(display.getWidth() * 5 / 4);
		host.callActivityOnPause(activity);
		((CheckBoxPreference) settings.findPreference("useRealScreenSize")).setChecked(true);
		host.callActivityOnResume(activity);
		// Key width is 7/14 of the real width over 800. For example, a real width of 1000 px gives
		// 0.5 × 1000 / 800 = 0.625.
		assertEquals(7f / 14 * display.getWidth() * 5 / 4 / 800, keyboard.keyWidth, 0.001f);
	}

	@Test
	public void snapToKeyGoesToTheNextWhiteKeyInTheSwipesDirection() {
		KeyboardView keyboard = TestSupport.startMain().keyboardViews[0];
		// With scroll at 0, updateKeyStates lays out every key from the start, so -key.x is the
		// scroll that puts that key at the left edge.
		keyboard.scrollPos = 0;
		keyboard.updateKeyStates();
		PianoKey key = keyboard.whiteKeys[20], next = keyboard.whiteKeys[21];
		float here = -key.x, there = -next.x;
		// From 0.3 or 0.7 of the way to the next white key, toward -1 (a swipe left), 1 or 0 (none).
		// A position that is a multiple of (int) (mul + 0.5), 81 px here, counts as aligned and stays.
		float[][] cases = { { 0.3f, -1, there }, { 0.3f, 1, here }, { 0.3f, 0, here }, { 0.7f, 0, there }, { 0.7f, 1, here } };
		for (float[] c : cases) {
			// For example, 0.3 sets the target 30% of the way from white key 20 toward white key
			// 21.
			keyboard.targetScrollPos = here + (there - here) * c[0];
			keyboard.snapToKey((int) c[1]);
			// The tolerance of 1.5 px allows for snapping in whole pixels.
			assertEquals("from " + c[0] + " toward " + c[1], c[2], keyboard.targetScrollPos, 1.5f);
		}
	}

	@Test
	public void clampScrollKeepsEachKeyboardWithinItsKeys() {
		setting("keyboards", "linked");
		MainActivity activity = TestSupport.startMain();
		KeyboardView upper = activity.keyboardViews[0], lower = activity.keyboardViews[1];
		// The most negative scroll: the right edge of the last key then meets the right edge of
		// the screen.
		int end = -upper.getFullWidth() + KeyboardView.screenWidth;
		// The gap that a linked pair keeps between their scroll positions. It is derived from the
		// lower keyboard's keysOnScreen, lastKeyOffset and the static keyWidth.
		float paired = lower.keysOnScreen * KeyImages.lastKeyOffset * KeyboardView.keyWidth / 7;
		// Each case is start, expected upper, expected lower. At 100, past the start, upper clamps
		// to 0 and lower to -paired. Far past the end, lower clamps to end and upper to end +
		// paired.
		float[][] cases = { { 100, 0, -paired }, { -100000, end + paired, end } };
		for (float[] c : cases) {
			upper.targetScrollPos = lower.targetScrollPos = c[0];
			upper.clampScroll();
			lower.clampScroll();
			assertEquals(c[1], upper.targetScrollPos, 1);
			assertEquals(c[2], lower.targetScrollPos, 1);
		}
		// Once the link is cut, the lower keyboard clamps alone, to 0 or to end.
		lower.leftKeyboard = upper.rightKeyboard = null;
		for (float[] c : cases) {
			lower.targetScrollPos = c[0];
			lower.clampScroll();
			assertEquals(c[0] > 0 ? 0 : end, lower.targetScrollPos, 1);
		}
	}
}
