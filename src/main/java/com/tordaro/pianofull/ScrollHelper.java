/*
 * Moves KeyboardView scroll positions, keeping paired left and right keyboards in step, and shows
 * a one-time hint. applyScrollOffset jumps one keyboard at once by setting both scrollPos and
 * targetScrollPos, while setScrollPosition sets only targetScrollPos and places the partners at
 * fixed offsets from it; applyScrollToAll shifts a keyboard and its partners by the same amount
 * from their own targets. Every path clamps through clampScroll, and applyScrollOffset marks
 * MainActivity.scrollChanged.
 */
package com.tordaro.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ScrollHelper
{
	public static void showScrollModeHint(Context context)
	{
		if (!MainActivity.scrollModesHintShown)
		{
			// The shown flag is persisted, so the hint appears once.
			Toast.makeText(context.getApplicationContext(), R.string.toast_check_scroll_modes, Toast.LENGTH_LONG).show();
			MainActivity.scrollModesHintShown = true;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("check_other_scroll_modes", true);
			editor.commit();
		}
	}
	
	public static void applyScrollOffset(KeyboardView keyboard, float scrollOffset)
	{
		// Old and new positions are compared after rounding, so a move from 10.2 to 10.4 redraws
		// nothing; key states are refreshed only once the view is laid out.
		int oldPositionI = Math.round(keyboard.scrollPos);
		keyboard.targetScrollPos = scrollOffset;
		keyboard.scrollPos = keyboard.targetScrollPos;
		keyboard.clampScroll();
		if (keyboard.laidOut)
		{
			keyboard.updateKeyStates();
			if (oldPositionI != Math.round(keyboard.scrollPos)) keyboard.postInvalidate();
		}
		MainActivity.scrollChanged = true;
	}

	public static void applyScrollToAll(KeyboardView keyboard, float offset)
	{
		shiftScroll(keyboard, offset);
		if (keyboard.leftKeyboard != null) shiftScroll(keyboard.leftKeyboard, offset);
		if (keyboard.rightKeyboard != null) shiftScroll(keyboard.rightKeyboard, offset);
	}

	// sets the scroll position for this keyboard, and if
	// any paired keyboards, moves those to match the same
	// offsets from this.
	public static void setScrollPosition(KeyboardView keyboard, float scrollPos)
	{
		keyboard.targetScrollPos = scrollPos;
		keyboard.clampScroll();
		keyboard.postInvalidate();
		// The left partner sits at scrollPos plus lastKeyOffset times keyWidth times this
		// keyboard's pairedOffset over 7, and the right partner subtracts the same using its own
		// pairedOffset. With lastKeyOffset 2, keyWidth 70, pairedOffset 7 and scrollPos 100, the
		// left target is 240.
		if (keyboard.leftKeyboard != null)
		{
			keyboard.leftKeyboard.targetScrollPos = scrollPos + KeyImages.lastKeyOffset
				* KeyboardView.keyWidth * keyboard.pairedOffset / 7f;
			keyboard.leftKeyboard.clampScroll();
			keyboard.leftKeyboard.postInvalidate();
		}
		if (keyboard.rightKeyboard != null)
		{
			keyboard.rightKeyboard.targetScrollPos = scrollPos - KeyImages.lastKeyOffset
				* KeyboardView.keyWidth * keyboard.rightKeyboard.pairedOffset / 7f;
			keyboard.rightKeyboard.clampScroll();
			keyboard.rightKeyboard.postInvalidate();
		}
	}

	private static void shiftScroll(KeyboardView keyboard, float offset)
	{
		// The offset adds to the target, not to the current scrollPos, so a shift during movement
		// builds on where the keyboard is heading.
		applyScrollOffset(keyboard, keyboard.targetScrollPos + offset);
	}
}
