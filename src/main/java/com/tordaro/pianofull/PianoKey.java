/*
 * Represents one on-screen piano key: it derives its octave, position in the octave, colour and
 * horizontal offset from the MIDI note, draws itself from the shared KeyImages bitmaps, and
 * forwards presses to MidiSender.player. updateScale sets the sizes and offsets that setPosition
 * and draw use, and the constructor calls it with scale 1 and width 480. draw renders each key
 * once into a bitmap in KeyImages.bitmapCache and reuses it, and skips a key entirely when its
 * drawing state has not changed. press and release act only when the note lies within the current
 * instrument's range.
 */
package com.tordaro.pianofull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Piano key
 */
public class PianoKey {
	/**
	 * draw compares modes by parity, so NONE and PLAYING count as the same mode, and so do PRESSED
	 * and HIGHLIGHT.
	 */
	public static int MODE_NONE = 0;
	public static int MODE_PRESSED = 1;
	public static int MODE_PLAYING = 2;
	public static int MODE_HIGHLIGHT = 3;

	/**
	 * Return screen x coordinate of this key
	 */
	public float x;

	/**
	 * Return screen y coordinate of this key
	 */
	public float y;
	/**
	 * draw sets keyWidth and keyHeight, and updateScale sets bodyHeight.
	 */
	public int keyWidth, keyHeight, bodyHeight;
	public int pointerId;
	/**
	 * @return Midi note code represented by this key
	 */
	public int midiNote;
	public boolean isWhite;
	public boolean pressed;
	public boolean highlighted;
	private int pressDepth;
	private byte tag;
	/**
	 * The label cache key is unique per MIDI note. The bitmap key is unique only per position in
	 * the octave, so every octave shares one cached key image.
	 */
	private Integer labelCacheKey;
	private Integer bitmapCacheKey;
	/**
	 * These hold the state of the last draw and drive its skip test.
	 */
	private int lastMode;
	private float lastX;
	private boolean lastPressed;
	private int shadowWidth;
	private float shade;
	private float scale;
	private float keyScale;
	private int screenWidth;
	private float shadowRatio;
	private float xOffset, yOffset;
	private int octave, noteInOctave;
	private Rect boundsRect = new Rect();
	private RectF destRect = new RectF();
	/**
	 * shadowPaint and bitmapPaint are created once. Every constructor replaces filterPaint, and
	 * all keys share it.
	 */
	private static Paint shadowPaint, bitmapPaint, filterPaint;

	public PianoKey(int note, byte tag) {
		this.midiNote = note;
		this.tag = tag;
		this.pointerId = -1;
		// Adding 9 shifts the note before dividing by 12. For example, note 0 gives octave 0 and
		// index 9, and note 3 gives octave 1 and index 0.
		this.octave = (midiNote + 9) / 12;
		this.noteInOctave = (midiNote + 9) % 12;
		this.isWhite = isWhiteKey();
		this.bitmapCacheKey = KeyImages.bitmapCacheKeyBase + noteInOctave;
		this.labelCacheKey = KeyImages.labelCacheKeyBase + midiNote;
		this.pressDepth = 20;
		this.updateScale(1f, 480);
		if (shadowPaint == null) {
			shadowPaint = new Paint();
			shadowPaint.setColor(0xFF000000);
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setAlpha(0x7F);
		}
		if (bitmapPaint == null) {
			bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		}
		filterPaint = new Paint();
	}

	/**
	 * Offsets 1, 3, 6, 8 and 10 are black keys. Note 1 gives offset 10 and is black, and note 0
	 * gives offset 9 and is white.
	 */
	private boolean isWhiteKey() {
		int offset = (midiNote + 9) % 12;
		return offset != 1 && offset != 3 && offset != 6 && offset != 8 && offset != 10;
	}

	/**
	 * keyScale is clamped to the range 0.4875 to 0.62. bodyHeight is 234*scale only while
	 * shadowWidth is computed, and is then replaced by screenWidth*keyScale. With scale 1 and
	 * width 480, keyScale is about 0.4882 and the local keyHeight is 234. This gives shadowWidth
	 * 0, shade 1, shadowRatio 1 and bodyHeight 234. The xOffset formula gives 0 for note 0,
	 * because its octave is 0 and its index is 9.
	 */
	public void updateScale(float scale, int screenWidth) {
		this.scale = scale;
		this.screenWidth = screenWidth;
		bodyHeight = (int) (234 * scale);
		int height = (int) (480 * scale);
		int shadowHeight = (int) (210 * scale);
		keyScale = 1f - (116 * scale / screenWidth) * 2.1178f;
		if (keyScale > 0.62f) keyScale = 0.62f;
		if (keyScale < 0.4875f) keyScale = 0.4875f;
		int keyHeight = (int) (screenWidth * keyScale);
		shadowWidth = bodyHeight - keyHeight;
		shade = (float) (shadowHeight - (height - shadowWidth - screenWidth)) / shadowHeight;
		shadowRatio = 1 - shadowWidth / (155f * scale);
		bodyHeight = (int) (this.screenWidth * this.keyScale);
		xOffset = (octave * KeyImages.lastKeyOffset * scale + KeyImages.keyOffsets[noteInOctave] * scale)
			   				- KeyImages.keyOffsets[9] * scale;
		yOffset = 0;
	}

	public void setPosition(int x, int y) {
		this.x = x + (int) xOffset;
		this.y = y;
	}

	public void release(boolean soundFeedback) {
		if (this.isVisible()) {
			this.pressed = false;
			// releaseNote needs soundFeedback plus either an instrument that does not sustain high
			// notes or a note below 69, while sendNoteOff runs for every visible key.
			if ((!MainActivity.currentInstrument.sustainHighNotes || midiNote < 69) && soundFeedback)
			MidiSender.player.releaseNote(midiNote, tag);
			MidiSender.player.sendNoteOff(midiNote, tag);
		}
	}

	/**
	 * keyWidth is set by draw, so it is 0 until the first draw.
	 */
	public boolean isOnScreen() {
		return !(x > KeyboardView.screenWidth || x < -keyWidth);
	}

	/**
	 * Only the band from bodyHeight to keyHeight below the key's top counts, bounds included. For
	 * a black key draw makes both values bodyHeight.
	 */
	public boolean isTouched(int y) {
		return (y >= this.y + bodyHeight) && (y <= this.y + keyHeight);
	}

	/**
	 * Render this key in current position
	 *
	 * @param canvas Canvas to use
	 * @param xoff   X offset
	 * @param yoff   Y offset
	 * @param mode   Drawing mode
	 * @return True if anything was drawn
	 */
	public boolean draw(final Canvas canvas, float xoff, float yoff, int mode) {
		// c starts as the screen canvas, and drawX and drawY start at the given offsets. Both are
		// switched to an offscreen bitmap when the key is cached.
		Canvas c = canvas;
		float drawX = xoff;
		float drawY = yoff;
		x = xoff + xOffset;
		y = yoff;
		keyWidth = (int) ((isWhite ? 116 : 68) * scale);
		keyHeight = isWhite ? screenWidth : bodyHeight;
		// Skip keys that are unchanged since the last draw or lie off screen
		if (!(mode != MODE_HIGHLIGHT && mode != MODE_PLAYING
				&& (int) (lastX * 32) == (int) (x * 32) && lastPressed == pressed && lastMode % 2 == mode % 2)
				&& !((x > KeyboardView.screenWidth + KeyboardView.keyOffset * 2) || (x < -keyWidth))
				) {
			// The key is drawn when its mode is HIGHLIGHT or PLAYING, or when x changed at
			// 1/32-pixel resolution, pressed changed, or the mode parity changed. It must also lie
			// between -keyWidth and screenWidth plus twice keyOffset.
			lastX = x;
			lastPressed = pressed;
			lastMode = mode;
			// Notes 0 and 87 use their own images, so they are never cached in the shared
			// per-index bitmap.
			boolean cacheable = !pressed && midiNote != 0 && midiNote != 87;
			if (mode == MODE_HIGHLIGHT) cacheable = false;
			Bitmap bmp = KeyImages.bitmapCache.get(bitmapCacheKey);
			// The filtering paint is used when a new cache bitmap is being filled, or in PRESSED
			// or HIGHLIGHT mode. Otherwise the slices are drawn with a null paint.
			Paint keyPaint = cacheable && bmp == null || mode == MODE_PRESSED || mode == MODE_HIGHLIGHT ?
							bitmapPaint : null;
			if (cacheable && bmp != null) {
				c.drawBitmap(bmp, x, y, null);
			} else {
				if (cacheable) {
					// drawX is set to -xOffset so that drawX + xOffset is 0 inside the bitmap.
					bmp = Bitmap.createBitmap(keyWidth, keyHeight, isWhite ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
					c = new Canvas(bmp);
					KeyImages.bitmapCache.put(bitmapCacheKey, bmp);
					drawX = -xOffset;
					drawY = 0;
				}
				// The pressed image is used when one exists, and the up image otherwise. Notes 0
				// and 87 take image slots 12 and 13 instead.
				Bitmap source = pressed && KeyImages.downKeyBitmaps[noteInOctave] != null ? KeyImages.downKeyBitmaps[noteInOctave] : KeyImages.upKeyBitmaps[noteInOctave];
				if (midiNote == 0) source = pressed && KeyImages.downKeyBitmaps[12] != null ? KeyImages.downKeyBitmaps[12] : KeyImages.upKeyBitmaps[12];
				if (midiNote == 87) source = pressed && KeyImages.downKeyBitmaps[13] != null ? KeyImages.downKeyBitmaps[13] : KeyImages.upKeyBitmaps[13];
				int width = source.getWidth();
				int height = source.getHeight() / KeyImages.layoutScale;
				int shadowHeight = (int) (210 * shade);
				// Source images are layoutScale times the layout units used in the slice bounds
				// below, which height is given in.
				int w = (int) (width * scale) / KeyImages.layoutScale;
				// With shade 1, as in the 480-wide example, the two-slice branch below runs
				// instead. In this branch the layout band from 5 to 160 is scaled by shadowRatio,
				// and the band from 250 to 460 is drawn at 210*shade.
				if (isWhite && shade != 1) {
					// The key image is drawn in five slices, each scaled to its own height
					int y1 = (int) (5 * scale);
					boundsRect.set(0, 0, width, 5 * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + 0, drawX + xOffset + w, drawY + yOffset + y1);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);

					int y2 = y1 + (int) (155 * shadowRatio * scale);
					boundsRect.set(0, 5 * KeyImages.layoutScale, width, 160 * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + y1, drawX + xOffset + w, drawY + yOffset + y2);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);

					int y3 = y2 + (int) (90 * scale);
					boundsRect.set(0, 160 * KeyImages.layoutScale, width, 250 * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + y2, drawX + xOffset + w, drawY + yOffset + y3);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);

					int y4 = y3 + (int) (shadowHeight * scale);
					boundsRect.set(0, 250 * KeyImages.layoutScale, width, 460 * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + y3, drawX + xOffset + w, drawY + yOffset + y4);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);

					int y5 = y4 + (int) (pressDepth * scale);
					boundsRect.set(0, 460 * KeyImages.layoutScale, width, (460 + pressDepth) * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + y4, drawX + xOffset + w, drawY + yOffset + y5);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);
				} else {
					// The top 155 layout units are scaled by shadowRatio, and the rest is drawn at
					// its own height.
					int y1 = (int) (155 * shadowRatio * scale);
					boundsRect.set(0, 0, width, 155 * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + 0, drawX + xOffset + w, drawY + yOffset + y1);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);

					int y2 = y1 + (int) ((height - 155) * scale);
					boundsRect.set(0, 155 * KeyImages.layoutScale, width, (155 + height - 155) * KeyImages.layoutScale);
					destRect.set(drawX + xOffset, drawY + yOffset + y1, drawX + xOffset + w, drawY + yOffset + y2);
					c.drawBitmap(source, boundsRect, destRect, keyPaint);
				}
				if (cacheable) {
					// The finished cache bitmap is then copied onto the real canvas at the key's
					// position.
					canvas.drawBitmap(bmp, x, y, null);
				}
			}
			// Highlighted white keys get a label made of the octave image and the note image drawn
			// into the same rectangle. The label is cached per MIDI note.
			if (isWhite && highlighted) {
				Bitmap noteBmp = KeyImages.bitmapCache.get(labelCacheKey);
				Bitmap octaveBmp = KeyImages.octaveBitmaps[octave];
				int octaveWidth = octaveBmp.getWidth() / KeyImages.layoutScale;
				int octaveHeight = octaveBmp.getHeight() / KeyImages.layoutScale;
				int shadowHeight = (int) (210 * shade);
				octaveWidth = (int) (octaveWidth * scale);
				octaveHeight = (int) (octaveHeight * scale);
				// The label is never taller than the shaded band.
				if (octaveHeight > shadowHeight) octaveHeight = shadowHeight;
				int octaveX = (int) (xoff + xOffset + (keyWidth - octaveWidth) / 2 + 0.5);
				int octaveY = (int) yoff + keyHeight - (int) (pressDepth * scale * 1.2) - octaveHeight;
				{
					int labelX = octaveX;
					int labelY = octaveY;
					if (cacheable && noteBmp != null) {
						canvas.drawBitmap(noteBmp, labelX, labelY, null);
					} else {
						Bitmap hoverBmp = KeyImages.noteBitmaps[noteInOctave];
						if (cacheable) {
							noteBmp = Bitmap.createBitmap(octaveWidth, octaveHeight, Bitmap.Config.RGB_565);
							c = new Canvas(noteBmp);
							KeyImages.bitmapCache.put(labelCacheKey, noteBmp);
							labelX = labelY = 0;
						}
						// A pressed key moves its label down 3 pixels and multiplies its colour
						// channels by 0xF0/0xFF, about 94 percent.
						if (pressed) labelY += 3;
						boolean filtered = cacheable || (mode == MODE_PRESSED || mode == MODE_HIGHLIGHT);
						if (!filtered) filterPaint.setFilterBitmap(false);
						else filterPaint.setFilterBitmap(true);
						if (pressed) filterPaint.setColorFilter(new LightingColorFilter(0xFFF0F0F0, 0x000000));
						else filterPaint.setColorFilter(null);
						c.drawBitmap(octaveBmp, null, new Rect(labelX, labelY, labelX + octaveWidth, labelY + octaveHeight), filterPaint);
						c.drawBitmap(hoverBmp, null, new Rect(labelX, labelY, labelX + octaveWidth, labelY + octaveHeight), filterPaint);
						if (cacheable) {
							canvas.drawBitmap(noteBmp, octaveX, octaveY, null);
						}
					}
				}
			}
			// Keys outside the instrument's range are covered with black at alpha 0x7F.
			if (!isVisible()) {
				canvas.drawRect(x, y, x + keyWidth, y + keyHeight, shadowPaint);
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean isVisible() {
		// The range lowestKey..highestKey of the current instrument is inclusive.
		return midiNote >= MainActivity.currentInstrument.lowestKey && midiNote <= MainActivity.currentInstrument.highestKey;
	}

	public void press() {
		if (isVisible()) {
			this.pressed = true;
			// Instruments of release type 1 or 2 play at 0.89 of the volume, and sendKeyPressure gets
			// the unscaled volume.
			float gain = MainActivity.currentInstrument.releaseType == 1 || MainActivity.currentInstrument.releaseType == 2 ? 0.89F : 1.0F;
			MidiSender.player.playNote(midiNote, gain * MainActivity.soundVolume, tag);
			MidiSender.player.sendKeyPressure(midiNote, MainActivity.soundVolume);
		}
	}
}
