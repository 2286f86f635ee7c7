/*
 * Horizontal carousel view that draws a row of ScrollItem bitmaps with their centers half the view
 * width apart, and scrolls between them by touch. While a finger is down, onTouchEvent moves
 * scrollOffset directly and sets targetOffset. onDraw then eases scrollOffset toward targetOffset
 * through stepScroll and raises item alpha for fade-ins, requesting redraws until both settle.
 * Quick releases swipe, snap, step or fire the click listener, and a thread started on each press
 * polls for a long press and reports it through a Handler. The items list is shared with that
 * thread, and clearItems and the poll loop lock on it.
 */
package com.tordaro.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ViewScroll extends LinearLayout {

    /**
     * Pixel thresholds that init rescales from an 800-pixel-wide display base: tapSlop bounds the
     * movement a tap or long press may have, and swipeSlop is the horizontal travel a quick swipe
     * needs. Both are static, so each new view overwrites them.
     */
    static int tapSlop = 50;
    private static int swipeSlop = 30;
    private Paint textPaint;
    private Paint bitmapPaint;
    private Bitmap emptyBitmap;

    /**
     * scrollOffset is the drawn position in pixels, where item i sits centered when it equals i *
     * getItemWidth(); targetOffset is where onDraw's easing heads.
     */
    private float scrollOffset;
    private float targetOffset;

    ArrayList<ScrollItem> items;
    private AdapterView.OnItemClickListener itemClickListener;

    public ViewScroll(Context context) {
        super(context);
        init();
    }

    public ViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ViewScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        items = new ArrayList<ScrollItem>();

        // Casts the context to Activity, so the view must be built with an Activity context.
        // Example: on a 1600-pixel-wide display tapSlop becomes 50 * 1600 / 800 = 100 and
        // swipeSlop 60.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        tapSlop = 50 * display.getWidth() / 800;
        ViewScroll.swipeSlop = 30 * display.getWidth() / 800;

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
    }

    /**
     * True within 5 pixels of the first or last item's offset, and used to halve easing and drag
     * speed there. With a single item both bounds are zero, so every offset counts as at the edge.
     */
    private boolean isAtEdge() {
        return ( (scrollOffset < 5) || (scrollOffset > (this.getItemWidth() * (items.size() - 1)) - 5) );
    }

    /**
     * Moves scrollOffset one frame toward targetOffset by a fraction of the remaining distance.
     * Within one item width it moves half of it, capped at 50 pixels; beyond that it moves 15%
     * with no real cap, and the fraction is halved at an edge. Example: item width 400, target
     * 1000 ahead gives a step of 150; target 100 ahead gives 50, then 25.
     */
    private void stepScroll() {
        float maxStep = 50;
        float easing = 0.5f;

        float distance = Math.abs(targetOffset - scrollOffset);
        if (distance > getItemWidth()) {
            maxStep = 10000;
            easing = 0.15f;
        }

        if (isAtEdge()) {
            easing *= 0.5f;
        }

        float step = easing * (targetOffset - scrollOffset);

        // A minimum of 2 pixels keeps the tail of the easing from shrinking forever.
        if (step > 0 && step < 2) step = 2;
        if (step < 0 && step > -2) step = -2;

        if (step > maxStep) step = maxStep;
        if (step < -maxStep) step = -maxStep;

        // A step that would pass the target lands exactly on it, which the 2-pixel minimum could
        // otherwise overshoot.
        if ( (step > 0 && targetOffset - scrollOffset < step)
                || (step < 0 && targetOffset - scrollOffset > step) ) {
            scrollOffset = targetOffset;
        } else {
            scrollOffset += step;
        }
    }

    private int getBitmapWidth() {
        /* Item occupies 375 of 1000 pixels of the widget width -- e.g.
           a little more than one third. */
        return (this.getWidth() * 375) / 1000;
    }

    /**
     * Spacing between item centers: with the selected item centered, its neighbours are centered
     * on the left and right edges of the view.
     */
    final int getItemWidth() {
        return this.getWidth() / 2;
    }

    /**
     * Keeps targetOffset between the first and last item's offsets.
     */
    private void clampTarget() {
        int lastPosition = this.getItemWidth() * (items.size() - 1);
        // Without this, an empty list would give a negative last position and push the target
        // below zero.
        if (items.size() == 0) lastPosition = 0;

        if (targetOffset < 0) targetOffset = 0;
        if (targetOffset > lastPosition) targetOffset = lastPosition;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Clamps position into the list, giving 0 when the list is empty, and sets the target.
     * Animated scrolls are carried out by onDraw's easing; otherwise scrollOffset jumps at once.
     */
    public void scrollToPosition(int position, boolean animated) {
        if (position > (items.size() - 1))
            position = (items.size() - 1);
        if (position < 0)
            position = 0;

        targetOffset = this.getItemWidth() * position;

        if (!animated) {
            scrollOffset = targetOffset;
        }

        postInvalidate();
    }

    /**
     * Alpha 0 makes the new item fade in over the following draws.
     */
    public void appendBitmap(Bitmap bitmap) {
        ScrollItem item = new ScrollItem();
        item.bitmap = bitmap;
        item.alpha = 0;
        addItem(item);
    }

    /**
     * Replaces the whole item, so label, badge and highlight are dropped and alpha starts at 0. A
     * position outside the list throws, as ArrayList.set does.
     */
    public void setBitmapAt(Bitmap bitmap, int position) {
        ScrollItem item = new ScrollItem();
        item.bitmap = bitmap;
        this.setItemAt(item, position);
    }

    public void addItem(ScrollItem item) {
        items.add(item);
        postInvalidate();
    }

    public void setItemAt(ScrollItem item, int position) {
        items.set(position, item);
        postInvalidate();
    }

    /**
     * Tests a point against the badge in the top-right corner of the item at position, using
     * onDraw's layout with the box widened by 5% of the bitmap size on each side. Example: view
     * 800x600, so the bitmap size is 300; item 0 at scrollOffset 0 gives left 250, top 150 and
     * border 15. A 40-pixel badge then accepts x from 495 to 564 and y from 135 to 204.
     */
    public boolean hitTestBadge (int x, int y, int position) {
        ScrollItem item = items.get(position);

        if (item.badge == null) {
            return false;
        }

        int size = getBitmapWidth();
        int left = (int) (getWidth() / 2 - scrollOffset - size / 2 + position * this.getItemWidth());
        int top  = (getHeight() - size) / 2;

        int borderX = (int) (size * 0.05f);
        int borderY = borderX;

        boolean horizontal = (x >= left + size - item.badge.getWidth() - borderX && x < left + size + borderX);
        boolean vertical   = (y >= top - borderY && y < top + item.badge.getHeight() + borderY);

        return (horizontal && vertical);
    }

    /**
     * Decodes the placeholder once and reuses the same Bitmap object, which replaceItem recognises
     * by identity. inScaled false keeps the resource's pixel size instead of scaling it for screen
     * density.
     */
    public void addDefaultItem() {
        if (emptyBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            emptyBitmap = BitmapFactory.decodeResource(this.getResources(),
                Drawables.loader, options);
        }

        this.appendBitmap(emptyBitmap);
    }

    /**
     * Out-of-range positions are only logged. The new item fades in from alpha 0 when it replaces
     * a null or placeholder bitmap, and shows fully opaque when its bitmap is the same object.
     * Otherwise it keeps the alpha the caller set.
     */
    public void replaceItem(ScrollItem newItem, int position) {
        if (position >= items.size()) {
            Log.e("ViewScroll", "Trying to set bitmap at index " + position +
                  ", but only " + items.size() + " elements exists.");
        } else {
            ScrollItem item = items.get(position);

            if (item.bitmap != newItem.bitmap) {
                /* If new bitmap replaces an empty or placeholder one, fade in. */
                if (item.bitmap == null || item.bitmap == emptyBitmap) {
                    newItem.alpha = 0;
                }
            } else {
                newItem.alpha = 255;
            }

            items.set(position, newItem);
            postInvalidate();
        }
    }

    public void clearItems() {
        // A press on the old items ends with them, and the long-press thread reads no more of
        // them.
        synchronized (items) {
            dragging = false;
            items.clear();
        }
        postInvalidate();
    }

    /**
     * Rounds scrollOffset to the nearest item index and clamps it into the list. Example: item
     * width 400 and offset 650 give 0.5 + 1.625 = 2.125, so index 2. An empty list yields 0, which
     * is not a valid index into items.
     */
    public int getSelectedItemPosition() {
        int position = (int) (0.5f + scrollOffset / this.getItemWidth());
        
        if (position > (items.size() - 1))
            position = (items.size() - 1);
        if (position < 0)
            position = 0;
        
        return position;
    }

    /**
     * Lays items out left to right from the view center minus scrollOffset, each as a vertically
     * centered square of getBitmapWidth, with its badge in the top-right corner and its label
     * beneath. Each pass also advances fades and easing and posts another redraw until they
     * settle, so all animation runs off repeated onDraw calls.
     */
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        float position = this.getWidth() / 2 - scrollOffset;
        int top = this.getHeight() / 2;

        int bitmapWidth = this.getBitmapWidth();

        for (int i = 0; i < items.size(); i++) {
            ScrollItem item = items.get(i);

            int left = (int) (position - bitmapWidth / 2);
            int actualTop = (int) (top - bitmapWidth / 2);

            // The bitmap and its badge share this paint and therefore the item's alpha.
            bitmapPaint.setAlpha(item.alpha);
            
            Bitmap bitmap = item.bitmap;
            if (bitmap != null) {
                c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(left, actualTop, left + bitmapWidth, actualTop + bitmapWidth), bitmapPaint);
            }

            if (item.badge != null) {
                if (item.highlighted) {
                    // Multiplies the badge's color channels by the filter color to show that it is
                    // pressed.
                    bitmapPaint.setColorFilter(new LightingColorFilter(0xFFB0B0B0, 0));
                } else {
                    bitmapPaint.setColorFilter(null);
                }

                c.drawBitmap(item.badge, new Rect(0, 0, item.badge.getWidth(), item.badge.getHeight()),
                    new Rect(left + bitmapWidth - item.badge.getWidth(), actualTop, left + bitmapWidth,
                    actualTop + item.badge.getHeight()), bitmapPaint);
            }

            // Labels are centered on the item, with the baseline 10% of the bitmap size below it.
            if (item.label != null && !"Custom Instrument".equals(item.label)) {
                c.drawText(item.label, position, actualTop + bitmapWidth + (int)(bitmapWidth * 0.10), textPaint);
            }

            position += this.getItemWidth();

            // Fades in by 30 per frame, so an item starting at 0 reaches 255 on the ninth draw.
            if (item.alpha < 255) {
                item.alpha += 30;
                if (item.alpha > 255) {
                    item.alpha = 255;
                }

                this.postInvalidate();
            }
        }

        // Compares whole pixels, so easing stops once both offsets share an integer part. Easing
        // pauses while a finger is down, because onTouchEvent moves scrollOffset then.
        if ((int) targetOffset != (int) scrollOffset) {
            if (!dragging) this.stepScroll();
            postInvalidate();
        }
    }

    /**
     * lastX and lastY hold the previous event's point, moveDistance sums |dx| + |dy| since the
     * press, and the down fields record the press. dragging is volatile because the long-press
     * thread polls it.
     */
    private int lastX;
    private int lastY;
    int moveDistance;
    volatile boolean dragging;
    long downTime;
    private int downX;
    private int downY;
    private int downPosition;
    AdapterView.OnItemLongClickListener itemLongClickListener;

    /**
     * Handles one-finger gestures only, and refuses events with several pointers or when there are
     * no items. A press starts the long-press watcher, a move drags the list, and a release
     * chooses between swipe, snap, step, item click (id 0) and badge click (id 1). Returning true
     * keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        int action = me.getAction();
        int pointerCount = me.getPointerCount();
        // For pointer-down and pointer-up events the action carries the changing pointer's index;
        // for other actions it is 0.
        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        me.getPointerId(pointerIndex);
        int x = (int) me.getX(pointerIndex);
        int y = (int) me.getY(pointerIndex);
        int scrolledX = 0;

        if (pointerCount > 1) return false;

        if (items.size() == 0) return false;

        // Bound to the thread handling the touch, so runnables posted from the long-press thread
        // run back on it.
        final Handler handler = new Handler();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:

                moveDistance = 0;
                downTime = System.currentTimeMillis();
                downPosition = this.getSelectedItemPosition();
                downX = x;
                downY = y;
                dragging = true;

                final int position = this.getSelectedItemPosition();
                ScrollItem item = items.get(position);

                // Polls every 100 ms while the press lasts. A press held over 350 ms with movement
                // under tapSlop and no badge pressed counts as long: the watcher clears dragging
                // so the release gives no click, and it vibrates. The listener is called only if
                // the press began in the center item's column. The lock stops clearItems from
                // emptying the list between the dragging check and the lookup.
                if (itemLongClickListener != null) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (dragging && itemLongClickListener != null) {
                                ScrollItem item;
                                synchronized (items) {
                                    if (!dragging) break;
                                    item = items.get(getSelectedItemPosition());
                                }

                                float dt = System.currentTimeMillis() - downTime;

                                if (dt > 350 && moveDistance < tapSlop && !item.highlighted) {
                                    dragging = false;
                                    // Center column test. Example: width 800 and item width 400
                                    // accept x from 200 to 599.
                                    if (x >= (getWidth() - getItemWidth()) / 2 && x < (getWidth() + getItemWidth()) / 2) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                itemLongClickListener.onItemLongClick(null, ViewScroll.this,
                                                    getSelectedItemPosition(), 0);
                                            }
                                        });
                                    }

                                    Vibrator vibrator = (Vibrator) getContext().getSystemService(
                                        Context.VIBRATOR_SERVICE);

                                    vibrator.vibrate(27);
                                }

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) { }
                            }
                        }
                    })).start();
                }

                // A press on the badge marks it highlighted, which blocks the long press and turns
                // a quick release into a badge click.
                if (item.badge != null) {
                    if (hitTestBadge(x, y, position)) {
                        item.highlighted = true;
                        postInvalidate();
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken over: the press ends with no click, the list snaps to the
                // nearest item, and the highlights are cleared below.
                dragging = false;
                targetOffset = getItemWidth() * getSelectedItemPosition();
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // After a cancel, dragging is already false, so only the highlight reset at the
                // end runs.
                final int upPosition = this.getSelectedItemPosition();
                ScrollItem upItem = items.get(upPosition);

                float dt = System.currentTimeMillis() - downTime;

                if (dragging) {
                    dragging = false;

                    // A release under 300 ms that stays on the pressed item swipes when the finger
                    // moved more than swipeSlop; otherwise the list snaps to the nearest item.
                    // Example: swipeSlop 30, down at x 400 and up at 450 moves to the previous
                    // item.
                    if (dt < 300 && downPosition == getSelectedItemPosition()) {
                        if (x - ViewScroll.swipeSlop > downX) {
                            /* Swipe towards the previous item. */
                            scrollToPosition(getSelectedItemPosition() - 1, true);
                        }
                        if (x + ViewScroll.swipeSlop < downX) {
                            /* Swipe towards the next item. */
                            scrollToPosition(getSelectedItemPosition() + 1, true);
                        }
                    } else {
                        targetOffset = getItemWidth() * getSelectedItemPosition();
                    }

                    postInvalidate();

                    // A quick tap with under tapSlop movement and no badge pressed, handled only
                    // when a click listener is set. Outside the center column it steps the target
                    // one item that way, clamped, and replaces any swipe target set above. Inside
                    // the column it clicks the selected item with id 0.
                    if (!upItem.highlighted && dt < 300 && moveDistance < tapSlop && itemClickListener != null) {
                        if (x < (getWidth() - getItemWidth()) / 2) { /* Tap left. */
                            targetOffset = getItemWidth() * (getSelectedItemPosition() - 1);
                            clampTarget();
                        } else if (x > (getWidth() + getItemWidth()) / 2) { /* Tap right. */
                            targetOffset = getItemWidth() * (getSelectedItemPosition() + 1);
                            clampTarget();
                        } else {
                            itemClickListener.onItemClick(null, ViewScroll.this,
                                getSelectedItemPosition(), 0);
                        }
                    }

                    // A quick release after a badge press clicks with id 1 only if the finger is
                    // still over the badge.
                    if (upItem.highlighted && dt < 300 && moveDistance < tapSlop) {
                        if (itemClickListener != null && hitTestBadge(x, y, upPosition)) {
                            itemClickListener.onItemClick(null, ViewScroll.this,
                                getSelectedItemPosition(), 1);
                        }
                    }
                }

                for (int i = 0; i < items.size(); i++) {
                    items.get(i).highlighted = false;
                    postInvalidate();
                }

                break;

            // Drags the content with the finger, so moving right lowers the offset, at half speed
            // near an edge; the int halving truncates, turning a 7-pixel move into 3. The target
            // is clamped but scrollOffset is not, so the list can be pulled past its ends and
            // eases back after release.
            case MotionEvent.ACTION_MOVE:
                scrolledX = x - lastX;

                if (this.isAtEdge()) scrolledX *= 0.5;

                scrollOffset -= scrolledX;
                targetOffset  = scrollOffset;
                clampTarget();

                postInvalidate();

                moveDistance += Math.abs(x - lastX) + Math.abs(y - lastY);

                break;
        }

        // Stored for every handled event so the next move measures from here; refused events
        // return earlier and leave these unchanged.
        lastX = x;
        lastY = y;

        return true;
    }

    /**
     * The listener receives a null parent, this view, the selected position, and id 0 for the item
     * or 1 for its badge.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    /**
     * The long-press listener runs through the handler with the position selected when the press
     * qualifies.
     */
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.itemLongClickListener = onItemLongClickListener;
    }

}
