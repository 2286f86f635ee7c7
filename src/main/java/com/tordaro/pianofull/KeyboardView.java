/*
 * Shows a horizontally scrolling 88-key piano and turns multi-touch input into key presses,
 * releases and drag scrolling. Constructors read settings from shared preferences, refreshLayout
 * builds the keys once keyboardHeight is set, and it also sets the initialized flag that
 * layoutKeys and applyPreferences need. Touches update the PianoKey objects and targetScrollPos.
 * Each onDraw paints the keys and eases scrollPos toward targetScrollPos, posting further frames
 * while the drawn position changes. Two instances can be paired through leftKeyboard and
 * rightKeyboard, with pairedOffset shifting scroll limits; the static screenWidth, screenHeight,
 * keyWidth and keyOffset are shared by every instance.
 */
package com.tordaro.pianofull;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class KeyboardView extends View {
	/**
	 * Shared by all instances and refreshed by loadSettings, refreshLayout and loadInitialScroll;
	 * getInitialNumberOfWhiteKeys reads screenWidth.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * keys holds all 88 keys in index order, and whiteKeys and blackKeys hold the same objects
	 * split by colour, so state set through one array is seen through the others.
	 */
	public PianoKey[] whiteKeys;
	public PianoKey[] blackKeys;
	public PianoKey[] keys;

	/**
	 * Multiplies the horizontal drag delta before scrolling; bend mode resets it to 0.25 on a new
	 * touch and raises it in steps to 1 as the lead finger moves farther.
	 */
	private float bendScale = 1;
	/**
	 * Scroll offsets are pixels in the range set by clampScroll, zero or negative in the unpaired
	 * case; animateScroll moves scrollPos toward targetScrollPos.
	 */
	public float scrollPos;
	public float targetScrollPos;

	/**
	 * Worked from keysOnScreen as 7f / keysOnScreen * screenWidth / lastKeyOffset, so one octave
	 * (lastKeyOffset * keyWidth) spans 7 / keysOnScreen of the screen: a full screen at 7 keys,
	 * half a screen at 14.
	 */
	public static float keyWidth;
	/**
	 * A negative value means no frame time has been averaged yet; onDraw seeds it with the first
	 * sample.
	 */
	private static float frameTimeAvg = -1;
	/**
	 * 52 white plus 36 black keys make up the 88 keys split in layoutKeys.
	 */
	private int blackKeyCount = 36;
	private int whiteKeyCount = 52;
	/**
	 * Last accepted frame duration, reused when a measured frame time falls outside 10 to 100 ms.
	 */
	private int lastFrameMs = 20;
	/**
	 * Rounded scroll positions of the last two frames; onDraw compares them to choose the draw
	 * mode.
	 */
	private int prevDrawPos, drawPos;
	private int octaveWidth;
	public static int keyOffset;

	public int keysOnScreen;

	public float pairedOffset;
	public int handSide;

	public KeyboardView leftKeyboard;
	public KeyboardView rightKeyboard;

	/**
	 * These per-pointer arrays are indexed by pointer id, which is why handleTouch rejects ids of
	 * MAX_TOUCH_POINTERS or more.
	 */
	private int[] touchX = new int[MAX_TOUCH_POINTERS];
	private int[] touchY = new int[MAX_TOUCH_POINTERS];
	private int[] downX = new int[MAX_TOUCH_POINTERS];
	private int[] downY = new int[MAX_TOUCH_POINTERS];
	private long[] downTime = new long[MAX_TOUCH_POINTERS];
	/**
	 * Minimum horizontal travel in pixels for a quick touch (under 300 ms) to count as a swipe.
	 */
	private static int swipeThreshold = 30;
	public boolean slideEnabled;
	public boolean bendEnabled;
	public int contentWidth;
	public boolean laidOut;
	private boolean lastScrollBarMode;
	private Paint paint;
	public ScrollBar scrollBar;
	public boolean scrollBarMode;
	public int keyboardHeight;
	public int topOffset;

	private boolean forceRedraw;
	public boolean dragging;
	private boolean initialized;
	private int lastPointerId;
	int lastHeight = 0;
	int prevSnapPos = -1;
	int prevSnapPos2 = -2;

	/**
	 * The finger that lands when no finger was counted before; only it can start bending or slide
	 * scrolling, and only its moves scroll.
	 */
	private int leadPointerId = -1;
	private int lastPointerCount = 0;
	private boolean scrolled = false;

	/**
	 * Compact list of pointer ids that went down on this keyboard; only the first activeCount
	 * entries are valid.
	 */
	private int[] activePointers = new int[64];
	private int activeCount = 0;
	private int downCount = 0;
	private int upCount = 0;
	private static final int MAX_TOUCH_POINTERS = 80;
	private long lastFrameTime;
	/**
	 * Offscreen RGB_565 buffer that onDraw paints into when the keyboard is not scrolling.
	 */
	private Canvas bufferCanvas;
	private Bitmap buffer;

	public KeyboardView(Context context) {
		super(context);
		loadSettings(context);
	}

	public KeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadSettings(context);
	}

	public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadSettings(context);
	}

	/**
	 * Called by every constructor; a non-numeric stored releaseType or numKeysOnScreen makes the
	 * parse throw NumberFormatException.
	 */
	private void loadSettings(Context context) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		PianoSampler.releaseRate = Float.parseFloat(sharedPref.getString("releaseType", "0.1"));

		setFocusable(true);
		setFocusableInTouchMode(true);

		setDrawingCacheEnabled(false);

		Point size = AppUtils.getScreenSize(getContext());
		screenWidth = size.x;
		screenHeight = size.y;

		// Must follow the screenWidth assignment, because the default key count depends on it.
		keysOnScreen = Integer.parseInt(sharedPref.getString("numKeysOnScreen", getInitialNumberOfWhiteKeys() + ""));
		keyWidth = 7f / keysOnScreen * screenWidth / KeyImages.lastKeyOffset;
	}

	/**
	 * White keys are drawn first so black keys paint over them; the result is true if any key's
	 * draw returned true.
	 */
	private boolean drawKeys(Canvas canvas, int mode) {
		boolean playing = false;
		int pos = (int)scrollPos;

		for (int i = 0; i < whiteKeyCount; i++) {
			PianoKey key = whiteKeys[i];
			if (key.draw(canvas, pos, 0, mode)) playing = true;
		}

		for (int i = 0; i < blackKeyCount; i++) {
			PianoKey key = blackKeys[i];
			if (key.draw(canvas, pos, 0, mode)) playing = true;
		}

		return playing;
	}

	/**
	 * Each step covers frameTime / 80 of the remaining distance, capped at all of it. Example:
	 * with scrollPos 0, target -100 and 16 ms frames, speed is 0.2 and the step is -20.
	 */
	private void animateScroll(int frameTime) {
		float diff = targetScrollPos - scrollPos;
		float speed = frameTime / 16f / 5f;
		if (speed > 1) speed = 1;
		diff *= speed;
		// make sure fraction is not stuck
		if (diff > -0.5f && diff < 0.5f && targetScrollPos - scrollPos > 0) diff = 0.5f;
		if (diff > -0.5f && diff < 0.5f && targetScrollPos - scrollPos < 0) diff = -0.5f;

		prevSnapPos2 = prevSnapPos;
		prevSnapPos = Math.round(scrollPos) - keyOffset;
		// Within half a pixel the position jumps exactly onto the target, which ends the
		// animation.
		if (targetScrollPos - scrollPos < 0.5f && targetScrollPos - scrollPos > -0.5f) scrollPos = targetScrollPos;
		else scrollPos += diff;
		int snapPos = Math.round(scrollPos) - keyOffset;
		// Only a change of the rounded pixel position syncs the scroll bar and asks for another
		// frame.
		if (prevSnapPos != snapPos) {
			syncScrollBar();
			postInvalidate();
		}
	}

	public static int getInitialNumberOfWhiteKeys() {
		// Wider screens start with 10 white keys visible, others with 8.
		if (screenWidth > 800) return 10;
		return 8;
	}

	/**
	 * Linear scan that returns the first key held by the given pointer id, or null if none is held
	 * by it.
	 */
	public PianoKey findKeyByPointer(int pointerId) {
		PianoKey key;
		for (int i = 0; i < totalKeys; i++) {
			key = keys[i];
			if (key.pointerId == pointerId) {
				return key;
			}
		}
		return null;
	}

	/**
	 * keys[0].isTouched(y) decides which row is searched: if true, a white key matches when x is
	 * in [key.x, key.x + keyWidth); otherwise a black key matches in the wider span from key.x -
	 * keyWidth / 2 to key.x + 3 * keyWidth / 2. Returns null when nothing matches.
	 */
	public PianoKey keyAt(int x, int y) {
		PianoKey key;
		if (keys[0].isTouched(y)) {
			for (int i = 0; i < whiteKeyCount; i++) {
				key = whiteKeys[i];
				if (x >= key.x && x < key.x + key.keyWidth) {
					return key;
				}
			}
		} else {
			for (int i = 0; i < blackKeyCount; i++) {
				key = blackKeys[i];
				if (x >= key.x - key.keyWidth / 2 && x < key.x + key.keyWidth * 3 / 2) {
					return key;
				}
			}
		}
		return null;
	}

	public void refreshLayout() {
		// Get screen size
		Point size = AppUtils.getScreenSize(getContext());
		screenWidth = size.x;
		screenHeight = size.y;

		// A zero height returns before lastHeight is updated, so the next call with a real height
		// still does the full layout.
		if (keyboardHeight == 0) return;

		// Keys and buffer are rebuilt only when the height changed since the last call;
		// initialized must be set first because layoutKeys returns early without it.
		if (keyboardHeight != lastHeight) {
			initialized = true;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
			int keysOnScreen = Integer.parseInt(sharedPref.getString("numKeysOnScreen", getInitialNumberOfWhiteKeys() + ""));
			keyWidth = 7f / keysOnScreen * screenWidth / KeyImages.lastKeyOffset;
			boolean showLabels = sharedPref.getBoolean("showLabels", true);
			int initialScroll = loadInitialScroll(sharedPref);
			targetScrollPos = initialScroll;
			clampScroll();
			// Snapping and then copying target into scrollPos shows the saved position at once,
			// without an animated scroll.
			snapToKey(0);
			scrollPos = targetScrollPos;
			// -2 differs from the new drawPos, so the next onDraw sees an unchanged position after
			// a change and repaints everything in highlight mode.
			prevDrawPos = -2;
			drawPos = Math.round(scrollPos);
			layoutKeys(keysOnScreen, showLabels, initialScroll);
			buffer = Bitmap.createBitmap(contentWidth + keyOffset * 2, keyboardHeight, Bitmap.Config.RGB_565);
			bufferCanvas = new Canvas(buffer);
		}

		// Scales are refreshed on every call, even when the height is unchanged.
		for (int i = 0; i < totalKeys; i++) {
			keys[i].updateScale(keyWidth, keyboardHeight);
		}

		// Cached key bitmaps depend on the scale, so they are dropped after rescaling.
		KeyImages.bitmapCache.clear();
		lastHeight = keyboardHeight;
	}

	private int totalKeys = 88;

	/**
	 * Returns early until refreshLayout has set initialized. Every PianoKey is created anew, so
	 * pressed states and pointer ids held by the old keys are not carried over.
	 */
	public void layoutKeys(int keysOnScreen, boolean showLabels, float targetScrollPos) {
		if (!initialized) return;
		this.keysOnScreen = keysOnScreen;
		keyWidth = 7f / keysOnScreen * screenWidth / KeyImages.lastKeyOffset;
		// Octave width in whole pixels, rounded; snapToKey and getFirstWhiteKey divide by it.
		octaveWidth = (int)(KeyImages.lastKeyOffset * keyWidth + .5f);
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);

		keys = new PianoKey[totalKeys];
		for (int i = 0; i < totalKeys; i++) {
			PianoKey key = new PianoKey(i % totalKeys, (byte) handSide);
			key.highlighted = showLabels;
			keys[i] = key;
		}
		whiteKeys = new PianoKey[whiteKeyCount];
		blackKeys = new PianoKey[blackKeyCount];

		// Splits keys by colour while keeping their index order within each array.
		int wi = 0, bi = 0;
		for (int i = 0; i < totalKeys; i++) {
			if (keys[i].isWhite) {
				whiteKeys[wi++] = keys[i];
			} else {
				blackKeys[bi++] = keys[i];
			}
		}

		// Scaling is skipped until the screen height is known.
		if (screenHeight > 0) {
			for (int i = 0; i < totalKeys; i++) {
				keys[i].updateScale(keyWidth, keyboardHeight);
			}
		}

		KeyImages.bitmapCache.clear();
		// keyOffset is static, so this reset applies to every instance.
		keyOffset = 0;
		this.targetScrollPos = targetScrollPos;
		clampScroll();
		snapToKey(0);
		scrollPos = this.targetScrollPos;
		prevDrawPos = -2;
		drawPos = Math.round(scrollPos);

		// The scroll bar is set up only on the first layout or when scrollBarMode changed, and
		// scrollBar must be non-null here.
		if (!laidOut || lastScrollBarMode != scrollBarMode) {
			if (scrollBarMode) {
				scrollBar.autoHide = false;
				scrollBar.setSize(0.64f);
			} else {
				scrollBar.autoHide = true;
				scrollBar.setSize(0);
			}
			updateScrollBarVisibility();
		}
		// Update scrollbar after layout
		post(new Runnable() {
			public void run() {
				syncScrollBar();
			}
		});
		lastScrollBarMode = scrollBarMode;
		laidOut = true;
	}

	/**
	 * Rebuilds the keys with the current targetScrollPos kept, then updates the release rate and
	 * asks for a redraw.
	 */
	public void applyPreferences(SharedPreferences sharedPref) {
		if (!initialized) return;
		int keysOnScreen = Integer.parseInt(sharedPref.getString("numKeysOnScreen", getInitialNumberOfWhiteKeys() + ""));
		boolean showLabels = sharedPref.getBoolean("showLabels", true);
		layoutKeys(keysOnScreen, showLabels, targetScrollPos);
		PianoSampler.releaseRate = Float.parseFloat(sharedPref.getString("releaseType", "0.1"));
		postInvalidate();
	}

	public void setKeysPressed(boolean toRepress) {
		PianoKey key;
		for (int i = 0; i < totalKeys; i++) {
			key = keys[i];
			// Only keys whose pressed flag is false are released, and release gets the inverse of
			// toRepress.
			if (!key.pressed) key.release(!toRepress);
		}
	}

	/**
	 * Returns false only when the pointer id can't be read or is 80 or more, otherwise true. The
	 * down cases have no break, so a new finger runs straight into the move handling and is
	 * checked for a key at once; cancel runs on into the up handling.
	 */
	public boolean handleTouch(MotionEvent event) {
		int action = event.getAction();
		PianoKey key;
		int actionPointerId;
		int pointerCount = event.getPointerCount();
		// Bits 8-15 of the action hold the index of the pointer that changed.
		int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		try {
			actionPointerId = event.getPointerId(actionIndex);
		} catch (Exception e) {
			Log.e("Touch", "error: " + e);
			return false;
		}

		if (actionPointerId >= MAX_TOUCH_POINTERS) {
			Log.e("Touch", "Strange pointer id:" + actionPointerId);
			return false;
		}

		// The view must be hosted by MainActivity, or this cast throws ClassCastException.
		MainActivity mainActivity = (MainActivity)getContext();
		int x = (int)event.getX(actionIndex);
		// Touch y is made relative to the keyboard top by subtracting topOffset.
		int y = (int)event.getY(actionIndex) - topOffset;
		boolean pointerDown = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
				|| (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;

		// number of pointers that belong to this keyboard
		int pointersInRange = 0;
		for (int i = 0; i < pointerCount; i++) {
			int yi = (int)event.getY(i) - topOffset;
			// With a leftKeyboard set every pointer counts; otherwise only pointers whose y lies
			// in [0, keyboardHeight) count, since && binds tighter than ||.
			if (leftKeyboard != null || yi >= 0 && yi < keyboardHeight) pointersInRange++;
		}

		boolean keyInTouchRange = false;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN: {
			downCount++;
			touchX[actionPointerId] = x;
			touchY[actionPointerId] = y;
			downTime[actionPointerId] = System.currentTimeMillis();
			downX[actionPointerId] = x;
			downY[actionPointerId] = y;
			lastPointerId = actionPointerId;
			// The lead finger is chosen only when the previous event left no counted pointers and
			// exactly one is in range now.
			if (lastPointerCount <= 0 && pointersInRange == 1) leadPointerId = actionPointerId;
			if (leftKeyboard != null || y >= 0 && y < keyboardHeight) {
				// When 64 pointers are already tracked, all of their keys are released and the
				// list restarts, so activeCount never passes the array size.
				if (activeCount >= activePointers.length) {
					// The list is full, release the keys of all tracked pointers
					for (int j = 0; j < activeCount; j++) {
						key = findKeyByPointer(activePointers[j]);
						if (key != null) {
							key.release(!mainActivity.damperPressed);
							key.pointerId = -1;
						}
					}
					activeCount = 0;
				}
				activePointers[activeCount] = actionPointerId;
				activeCount++;
			}

			if (y >= 0 && y < keyboardHeight) keyInTouchRange = true;
			if (!bendEnabled && !slideEnabled) dragging = false;

			if (bendEnabled && keyInTouchRange) {
				dragging = false;
				bendScale = 0.25f;
			}
		}
		// Also reached from the down cases with pointerDown true; every current pointer is handled
		// in turn.
		case MotionEvent.ACTION_MOVE: {
			scrolled = false;
			for (int i = 0; i < pointerCount; i++) {
				int pointerId = event.getPointerId(i);
				int pointerX = (int)event.getX(i);
				int pointerY = (int)event.getY(i) - topOffset;
				// The damper pointer only has its position tracked and never plays keys.
				if (pointerId == mainActivity.damperPointerId) {
					touchX[pointerId] = pointerX;
					touchY[pointerId] = pointerY;
					continue;
				}
				// keyInTouchRange is cleared at the end of each pass, so for later pointers it
				// comes only from membership in activePointers.
				if (!keyInTouchRange) {
					// the pointer may have been put down on this keyboard before
					for (int j = 0; j < activeCount; j++) {
						if (activePointers[j] == pointerId) {
							keyInTouchRange = true;
							break;
						}
					}
				}
				// A foreign pointer that isn't on this keyboard is skipped while either keyboard
				// drags or bending is on.
				if (!keyInTouchRange && (mainActivity.keyboardViews[0].dragging || mainActivity.keyboardViews[1].dragging
						|| bendEnabled)) {
					touchX[pointerId] = pointerX;
					touchY[pointerId] = pointerY;
					continue;
				}

				boolean leadPointerIdUsed = pointerId == leadPointerId;
				if (bendEnabled) {
					int bendingPointerId = leadPointerId;
					if (leftKeyboard == null && rightKeyboard == null) {
						bendingPointerId = leadPointerId;
					}
					int bendingDistance = 0;
					if (bendingPointerId != -1) {
						bendingDistance = Math.abs(touchX[bendingPointerId] - downX[bendingPointerId]);
					}
					// Example with a 1080 px wide screen: the unit is 27 px, so dragging starts
					// beyond 27 px, the scale reaches 0.5 beyond 40.5, 0.75 beyond 54 and 1 from
					// 67.5. Each level is set only if the scale is lower, so it never drops within
					// a touch.
					int octaveUnit = screenWidth / 40;
					// scroll speed grows with the distance moved by the lead finger
					if (keyInTouchRange && leadPointerIdUsed) {
						if (bendingDistance > octaveUnit) {
							dragging = true;
						}

						if (bendingDistance >= octaveUnit * 2.5) {
							bendScale = 1;
						} else if (bendingDistance > octaveUnit * 2.0 && bendScale < 0.75f) {
							bendScale = 0.75f;
						} else if (bendingDistance > octaveUnit * 1.5 && bendScale < 0.5f) {
							bendScale = 0.5f;
						}
					}
				} else {
					bendScale = 1;
				}

				// Slide mode detection
				if (slideEnabled && pointerDown) {
					if (pointerCount == 1 && leadPointerIdUsed
							&& (handSide == 0 && y < keyboardHeight * 0.12f || handSide == 1
							&& y > keyboardHeight * 0.93f)) {
						dragging = true;
					} else {
						dragging = false;
					}
				}

				// Restrict dragging in combined mode
				if (rightKeyboard != null) {
					dragging = false;
				}

				// scrolled is reset at the start of each move pass and set if any pointer is
				// dragging.
				if (dragging) scrolled = true;

				int prevTouchX = touchX[pointerId];
				int prevTouchY = touchY[pointerId];
				int dx = pointerX - prevTouchX;
				int dy = pointerY - prevTouchY;
				// Rejects a jump of more than a quarter of the screen height vertically, or a
				// distance above about 0.22 of the screen width (241 px on a 1080 px screen). The
				// break leaves the pointer loop, so the rest of this event's pointers are not
				// handled.
				if (dragging && (dy > screenHeight / 4 || dy < -screenHeight / 4 || dx * dx + dy * dy > screenWidth * screenWidth / 20)) {
					Log.w("piano", "suspicious touch movement, dx,dy = " + dx + ", " + dy + ", x = " + pointerX + ", prevX = " + prevTouchX);
					touchX[pointerId] = pointerX;
					touchY[pointerId] = pointerY;
					break;
				}

				// if dragging perform scrolling
				if (dragging && leadPointerIdUsed) {
					ScrollHelper.applyScrollToAll(this, dx * bendScale);
				}

				// Read as (!bendEnabled && soundOnFingerMove) || (pointerDown && this is the
				// action pointer): a moving finger plays new keys only with that setting on and
				// bending off.
				boolean startKeyPress = !bendEnabled && mainActivity.soundOnFingerMove || pointerDown
						&& actionPointerId == pointerId;
				if (dragging) startKeyPress = false;

				// No sound while the other keyboard is dragging
				if (rightKeyboard != null && rightKeyboard.dragging) startKeyPress = false;

				// checkKeys keeps the value before the range test, so a finger that slides off the
				// keyboard still releases its old key while startKeyPress stops it from pressing a
				// new one.
				boolean checkKeys = startKeyPress;
				if (pointerY < 0 || pointerY >= keyboardHeight) startKeyPress = false;

				if (startKeyPress || checkKeys) {
					// Find what key is pressed
					key = keyAt(pointerX, pointerY);
					PianoKey prevKey;
					if (!pointerDown) {
						prevKey = findKeyByPointer(pointerId);
						if (prevKey != null && prevKey != key) {
							prevKey.release(!mainActivity.damperPressed);
							prevKey.pointerId = -1;
							if (MainActivity.recording) {
								// Recording events use code 0 for a press, 1 for a release and 4 +
								// handSide for a scroll position.
								mainActivity.currentRecording.addEvent(prevKey.midiNote, (byte)1);
							}
						}
					}

					// key.pointerId holds the id of the pointer holding the key, or -1 when free.
					// Comparing with it keeps a key from being pressed again on every move event.
					if (startKeyPress && key != null && key.pointerId != pointerId) {
						key.pointerId = pointerId;
						key.press();
						if (MainActivity.recording) {
							mainActivity.currentRecording.addEvent(key.midiNote, (byte)0);
						}
						mainActivity.vibrateOnKey();
					}

					postInvalidate();
				}

				touchX[pointerId] = pointerX;
				touchY[pointerId] = pointerY;
				keyInTouchRange = false;
			}

			if (MainActivity.recording) {
				mainActivity.currentRecording.addEvent((int)targetScrollPos, (byte)(4 + handSide));
			}
		}
		break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends every finger at once: all their keys are released and none of them
			// stays counted on this keyboard, then the up handling runs on.
			for (int i = 0; i < pointerCount; i++) {
				key = findKeyByPointer(event.getPointerId(i));
				if (key != null) {
					key.release(!mainActivity.damperPressed);
					key.pointerId = -1;
					if (MainActivity.recording) {
						mainActivity.currentRecording.addEvent(key.midiNote, (byte)1);
					}
				}
			}
			activeCount = 0;
			pointersInRange = 0;
			postInvalidate();
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			upCount++;
			boolean swipeRight = false;
			boolean swipeLeft = false;

			// A lift within 300 ms counts as a swipe if x moved more than 30 px; for example, down
			// at 100 and up at 140 after 200 ms sets swipeRight and snaps with direction 1.
			if (System.currentTimeMillis() - downTime[actionPointerId] < 300) {
				if (x - swipeThreshold > downX[actionPointerId]) swipeRight = true;
				if (x + swipeThreshold < downX[actionPointerId]) swipeLeft = true;
			}

			// Check if the pointer was used to play a key
			boolean foundDownPointer = false;
			// The lifted pointer is removed by shifting later entries down, which keeps the list
			// order.
			for (int i = 0; i < activeCount; i++) {
				if (activePointers[i] == actionPointerId) {
					// Remove the pointer
					activeCount--;
					for (int j = i; j < activeCount; j++) {
						activePointers[j] = activePointers[j + 1];
					}
					foundDownPointer = true;
					break;
				}
			}

			// Release the previous key
			key = findKeyByPointer(actionPointerId);
			if (key != null) {
				key.release(!mainActivity.damperPressed);
				key.pointerId = -1;
				if (MainActivity.recording) {
					mainActivity.currentRecording.addEvent(key.midiNote, (byte)1);
				}
				postInvalidate();
			}
			// The count was taken while the lifted pointer was still in the event, so it is taken
			// off before deciding whether dragging ends; after a cancel the count is already 0.
			if (foundDownPointer) pointersInRange--;
			if (pointersInRange == 0) {
				dragging = false;
			}

			// Snapping happens only once preferences are loaded, and a swipe picks the direction
			// only in bend or slide mode; otherwise it snaps to the nearest key.
			if (mainActivity.preferencesLoaded) if (swipeLeft && (bendEnabled || slideEnabled)) {
				snapToKey(-1);
			} else if (swipeRight && (bendEnabled || slideEnabled)) {
				snapToKey(1);
			} else {
				snapToKey(0);
			}

			if (MainActivity.recording) {
				mainActivity.currentRecording.addEvent((int)targetScrollPos, (byte)(4 + handSide));
			}
			break;
		}

		// Read by the next down event to decide whether a new lead finger is chosen.
		lastPointerCount = pointersInRange;
		return true;
	}

	// Returns the saved scroll position for this hand, or a default one
	public int loadInitialScroll(SharedPreferences sharedPref) {
		// Also updates keysOnScreen, screenWidth and keyWidth as a side effect.
		keysOnScreen = Integer.parseInt(sharedPref.getString("numKeysOnScreen", getInitialNumberOfWhiteKeys() + ""));
		Point size = AppUtils.getScreenSize(getContext());
		screenWidth = size.x;
		keyWidth = 7f / keysOnScreen * screenWidth / KeyImages.lastKeyOffset;

		int initialScrollRight = KeyImages.lastKeyOffset * 3 + 232;
		int x;
		if (sharedPref.contains("please_rate_notification_showed")) {
			// The default sits initialScrollRight key widths left, moved by one octave depending
			// on handSide and whether that preference key exists.
			x = -(int)(initialScrollRight * keyWidth) + (int)(KeyImages.lastKeyOffset * keyWidth) * handSide;
		} else {
			x = -(int)(initialScrollRight * keyWidth) + (int)(KeyImages.lastKeyOffset * keyWidth) * (1 - handSide);
		}

		// A right hand with no saved position of its own starts one octave to the right of the
		// saved left-hand position.
		if (handSide == 1 && !sharedPref.contains("initialScrollX2") && sharedPref.contains("initialScrollX")) {
			x = sharedPref.getInt("initialScrollX", 0) + (int)(KeyImages.lastKeyOffset * keyWidth);
		}

		return sharedPref.getInt(handSide == 0 ? "initialScrollX" : "initialScrollX2", x);
	}

	public void updateScrollBarVisibility() {
		if (scrollBarMode && getVisibility() == View.VISIBLE) {
			scrollBar.show();
		} else {
			scrollBar.hide();
		}
	}

	// Snaps the target scroll position to a white key
	public void snapToKey(int direction) {
		// mul is about one white-key width in pixels (octave width / 7) plus 0.5, and firstIndex
		// counts whole octaves scrolled.
		float mul = KeyImages.lastKeyOffset * keyWidth / 7f + 0.5f;
		int firstIndex = -(int)(targetScrollPos / octaveWidth);
		int firstRest = (int)targetScrollPos % (int)(mul + 0.5f);

		// A target already on a whole multiple of the rounded key width is left as it is, and
		// clampScroll is not run.
		if (firstRest == 0) return;
		int firstKeyIndex = 0;
		// The key index within the octave is rounded up for direction -1, truncated for 1 and
		// rounded to nearest for 0. Example: octave 700 px, mul 100.5, target -830 gives
		// firstIndex 1 and a remainder of 130 px, so direction 0 picks index 1.
		if (direction == -1) firstKeyIndex = (int)(-(targetScrollPos + firstIndex * octaveWidth) / mul + 1);
		if (direction == 1) firstKeyIndex = (int)(-(targetScrollPos + firstIndex * octaveWidth) / mul);
		if (direction == 0) firstKeyIndex = (int)(-(targetScrollPos + firstIndex * octaveWidth) / mul + 0.5f);

		// Index 7 wraps to the first key of the next octave.
		if (firstKeyIndex == 7) {
			firstIndex++;
			firstKeyIndex = 0;
		}

		float toPosition = (float)firstIndex * octaveWidth;
		// The seven offsets use keyOffsets entries 9, 11, 0, 2, 4, 5 and 7 measured from entry 9,
		// with the last five placed one octave later.
		if (firstKeyIndex == 0) toPosition += KeyImages.keyOffsets[9] * keyWidth - KeyImages.keyOffsets[9] * keyWidth;
		if (firstKeyIndex == 1) toPosition += KeyImages.keyOffsets[11] * keyWidth - KeyImages.keyOffsets[9] * keyWidth;
		if (firstKeyIndex == 2) toPosition += KeyImages.keyOffsets[0] * keyWidth - KeyImages.keyOffsets[9] * keyWidth + octaveWidth;
		if (firstKeyIndex == 3) toPosition += KeyImages.keyOffsets[2] * keyWidth - KeyImages.keyOffsets[9] * keyWidth + octaveWidth;
		if (firstKeyIndex == 4) toPosition += KeyImages.keyOffsets[4] * keyWidth - KeyImages.keyOffsets[9] * keyWidth + octaveWidth;
		if (firstKeyIndex == 5) toPosition += KeyImages.keyOffsets[5] * keyWidth - KeyImages.keyOffsets[9] * keyWidth + octaveWidth;
		if (firstKeyIndex == 6) toPosition += KeyImages.keyOffsets[7] * keyWidth - KeyImages.keyOffsets[9] * keyWidth + octaveWidth;

		float rest = -toPosition - targetScrollPos;
		if (rest < 0) rest = -rest;
		// The target is moved only when the correction is above zero and under mul - 2 pixels, so
		// a snap shifts by less than about one key.
		if (rest > 0 && rest < (int)mul - 2) {
			ScrollHelper.setScrollPosition(this, -toPosition);
		}
		clampScroll();
	}

	public void syncScrollBar() {
		if (scrollBar != null) {
			// With a visible left keyboard, both keyboards' first white keys are passed so the
			// scroll bar can show the two ranges.
			if (leftKeyboard != null && leftKeyboard.getVisibility() == View.VISIBLE) {
				scrollBar.update(getFirstWhiteKey(), keysOnScreen, leftKeyboard.getFirstWhiteKey(), keysOnScreen);
			} else {
				scrollBar.update(getFirstWhiteKey(), keysOnScreen);
			}
		}
	}

	public void updateKeyStates() {
		// Passes the truncated scroll position to every key.
		int pos = (int)scrollPos;
		for (int i = 0; i < totalKeys; i++) {
			keys[i].setPosition(pos, 0);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The mode depends on movement: a changed position draws straight to the screen in playing
		// mode and posts another frame; an unchanged position just after a change, or a forced
		// redraw, clears and repaints in highlight mode; otherwise pressed mode draws into the
		// buffer without clearing.
		int newDrawPos = Math.round(scrollPos) - keyOffset;
		int mode = PianoKey.MODE_PRESSED; // default mode
		if (drawPos == newDrawPos && prevDrawPos != drawPos) mode = PianoKey.MODE_HIGHLIGHT;
		if (drawPos != newDrawPos) mode = PianoKey.MODE_PLAYING;
		if (forceRedraw) {
			mode = PianoKey.MODE_HIGHLIGHT;
			forceRedraw = false;
		}
		// Draw into the buffer unless the keyboard is scrolling
		Canvas target;
		if (mode != PianoKey.MODE_PLAYING && bufferCanvas != null) {
			target = bufferCanvas;
		} else {
			target = canvas;
		}
		if (mode == PianoKey.MODE_PLAYING || mode == PianoKey.MODE_HIGHLIGHT) {
			target.drawRect(0, 0, screenWidth, screenHeight, paint);
		}
		drawKeys(target, mode);
		// Buffered frames are copied to the screen in one bitmap draw.
		if (target == bufferCanvas) canvas.drawBitmap(buffer, 0, 0, null);
		if (mode == PianoKey.MODE_PLAYING) postInvalidate();
		prevDrawPos = drawPos;
		drawPos = newDrawPos;

		long now = System.currentTimeMillis();
		int frameTime = (int)(now - lastFrameTime);
		// Outlier frame times are replaced by the last accepted one before averaging, so a pause
		// doesn't cause one large scroll jump.
		if (frameTime <= 10 || frameTime >= 100) frameTime = lastFrameMs;
		lastFrameMs = frameTime;
		lastFrameTime = now;
		if (frameTimeAvg < 0) frameTimeAvg = frameTime;
		// Exponential average: with an average of 16 and a 30 ms frame the new value is 17.4.
		frameTimeAvg = frameTimeAvg * 0.9f + frameTime * 0.1f;
		animateScroll((int)frameTimeAvg);
	}

	/**
	 * The next onDraw uses highlight mode, which clears and repaints every key.
	 */
	public void requestFullRedraw() {
		forceRedraw = true;
		postInvalidate();
	}

	public void releaseAllKeys() {
		for (int i = 0; i < totalKeys; i++) {
			// Every key is released with true, while touch releases pass !damperPressed.
			keys[i].release(true);
		}
	}

	public void clampScroll() {
		// clamp maximal scroll pos
		int fullWidth = (int)((KeyImages.lastKeyOffset * 7 + 348) * keyWidth);
		int scrollMin = 0;
		int scrollMax = -fullWidth + screenWidth;

		// Pairing shifts both limits by pairedOffset sevenths of an octave, negative for a visible
		// left keyboard and by the right keyboard's offset otherwise.
		if (leftKeyboard != null && leftKeyboard.getVisibility() == View.VISIBLE) {
			scrollMin = -(int)(KeyImages.lastKeyOffset * keyWidth * pairedOffset / 7);
			scrollMax += scrollMin;
		}
		if (rightKeyboard != null) {
			scrollMin = (int)(KeyImages.lastKeyOffset * keyWidth * rightKeyboard.pairedOffset / 7);
			scrollMax += scrollMin;
		}

		// The shifted range is then capped so it never passes 0 or goes below the unpaired
		// minimum.
		if (scrollMin > 0) scrollMin = 0;
		if (scrollMax < -fullWidth + screenWidth) scrollMax = -fullWidth + screenWidth;

		if (scrollPos > scrollMin) scrollPos = scrollMin;
		if (scrollPos < scrollMax) scrollPos = scrollMax;
		if (targetScrollPos > scrollMin) targetScrollPos = scrollMin;
		if (targetScrollPos < scrollMax) targetScrollPos = scrollMax;
	}

	/**
	 * Same arithmetic as snapToKey with direction 0, but with mul rounded to an int; octave 700 px
	 * and target -830 give 7 * 1 + 1 = 8.
	 */
	public int getFirstWhiteKey() {
		int mul = (int)(KeyImages.lastKeyOffset * keyWidth / 7f + 0.5f);
		int firstIndex = -(int)(targetScrollPos / octaveWidth);
		int firstRest = (int)(-(targetScrollPos + firstIndex * octaveWidth) / mul + 0.5f);
		if (firstRest == 7) {
			firstIndex++;
			firstRest = 0;
		}

		return firstIndex * 7 + firstRest;
	}

	/**
	 * Same width formula as in clampScroll.
	 */
	public int getFullWidth() {
		return (int) ((KeyImages.lastKeyOffset * 7 + 348) * keyWidth);
	}

	/**
	 * The left keyboard is placed pairedOffset sevenths of an octave from this one; a pairedOffset
	 * of 7 means one octave.
	 */
	public void syncPairedKeyboard() {
		if (leftKeyboard != null) {
			leftKeyboard.scrollPos = scrollPos + KeyImages.lastKeyOffset * keyWidth * pairedOffset / 7;
			leftKeyboard.targetScrollPos = targetScrollPos + KeyImages.lastKeyOffset * keyWidth * pairedOffset / 7;
		}
	}
}
