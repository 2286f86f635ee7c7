/*
 * Shrinks its text in steps until it fits in getMaxLines(). Each text change resets the size to
 * baseSize and asks for layout. Each layout that overflows cuts the size by 10% and posts another
 * layout pass. This repeats until the text fits or the size is no longer above half of baseSize.
 */
package com.batch.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that makes its text smaller, down to half its size, until it fits in its lines.
 */
public class AutoResizeTextView extends TextView {
    private float baseSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // baseSize is read once, from the XML or default size; later setTextSize calls do not
        // update it.
        baseSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The TextView constructor can reach onTextChanged before baseSize is assigned, while it
        // is still 0, and this guard skips the reset then.
        if (baseSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize);
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getLayout() != null && getLayout().getLineCount() > getMaxLines() && getTextSize() > baseSize / 2) {
            // Example: a baseSize of 40px shrinks to 36, 32.4, 29.16 and so on, stopping once a
            // step lands at or below 20; the last step can go slightly under half.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * 0.9f);
            // The next pass is posted so it starts after this layout pass has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
