/*
 * Draws a bar image stretched over the whole view and, on top of it, one shadow rectangle for each
 * visible window, measured in white keys out of 52. Callers push window state through update,
 * which stores it and redraws. onDraw reads only those fields, and it skips the second window
 * while firstKey2 is negative. Touches go the other way: the x position becomes a target first
 * key, the KeyboardView is scrolled through ScrollHelper, and the keyboard is asked to sync the
 * bar again.
 */
package com.tordaro.pianofull;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows which of the 52 white keys its keyboard has on screen (and, for linked keyboards, the
 * other keyboard's window too). Dragging or tapping it moves the keyboard there. With autoHide it
 * shows itself on each update and hides again a second later.
 */
public class ScrollBar extends View {
	public boolean autoHide;
	private final KeyboardView keyboard;
	/**
	 * firstKey2 starts at -1, which means there is no second window.
	 */
	private int firstKey, keyCount, firstKey2 = -1, keyCount2;
	private final Rect track = new Rect();
	private final RectF window = new RectF();
	/**
	 * Kept as one instance so that removeCallbacks can cancel the pending hide before a new one is
	 * posted.
	 */
	private final Runnable hider = new Runnable() {
		public void run() {
			hide();
		}
	};

	public ScrollBar(Context context, KeyboardView keyboard) {
		super(context);
		this.keyboard = keyboard;
	}

	/**
	 * Sets the bar's height as a share of the scroll bar image's height; 0 leaves a thin strip.
	 */
	public void setSize(float size) {
		// Never thinner than 4 dp: size 0 gives the 4 dp floor, and size 1 gives the image's full
		// height in pixels.
		int height = Math.max(AppUtils.dpToPx(getContext(), 4), (int) (size * KeyImages.scrollbarBitmap.getHeight()));
		AppUtils.setLayoutSize(this, KeyboardView.screenWidth, height);
	}

	public void show() {
		// Stays hidden while its keyboard is not visible, so an update on a hidden keyboard does
		// not reveal the bar.
		if (keyboard.getVisibility() == View.VISIBLE) setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	public void update(int firstWhiteKey, int keysOnScreen) {
		// A second first key of -1 turns the second window off.
		update(firstWhiteKey, keysOnScreen, -1, 0);
	}

	public void update(int firstWhiteKey, int keysOnScreen, int firstWhiteKey2, int keysOnScreen2) {
		firstKey = firstWhiteKey;
		keyCount = keysOnScreen;
		firstKey2 = firstWhiteKey2;
		keyCount2 = keysOnScreen2;
		if (autoHide) {
			show();
			// Cancelling first means a run of updates hides the bar only one second after the last
			// update.
			removeCallbacks(hider);
			postDelayed(hider, 1000);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		track.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(KeyImages.scrollbarBitmap, null, track, null);
		drawWindow(canvas, firstKey, keyCount);
		if (firstKey2 >= 0) drawWindow(canvas, firstKey2, keyCount2);
	}

	private void drawWindow(Canvas canvas, int first, int count) {
		// One white key's width in bar pixels. A 1040-pixel bar gives 20, so first 10 with count 8
		// spans 200 to 360.
		float keyWidth = getWidth() / 52f;
		window.set(first * keyWidth, 0, (first + count) * keyWidth, getHeight());
		canvas.drawBitmap(KeyImages.scrollbarShadow, null, window, null);
	}

	/**
	 * Centres the keyboard on the touched white key; lifting the finger snaps to a key.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A 1040-pixel bar touched at x = 520 gives white key 26. With 8 keys on screen, first
		// becomes 22, so the touched key sits mid-screen. The cast truncates toward zero.
		int first = (int) (event.getX() * 52 / getWidth()) - keyboard.keysOnScreen / 2;
		// The position is negative and grows more negative as first increases.
		ScrollHelper.setScrollPosition(keyboard, -first * KeyImages.lastKeyOffset * KeyboardView.keyWidth / 7f);
		// Only lifting the finger snaps, so a drag moves smoothly and the keyboard then settles on
		// a key.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) keyboard.snapToKey(0);
		keyboard.syncScrollBar();
		MainActivity.scrollChanged = true;
		return true;
	}
}
