/*
 * Forces one measured side from the other before RelativeLayout measures its children. onMeasure
 * replaces the dependent side's spec with an EXACTLY spec computed from the other side's spec
 * size. setRatio and setRatioType request a new layout, so a change applies on the next pass.
 */
package com.batch.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose one side follows the other: with HEIGHT, its height is its width times the
 * ratio; with WIDTH, its width is its height times the ratio.
 */
public class FixedRatioRelativeLayout extends RelativeLayout {
    public enum FixedType {
        HEIGHT,
        WIDTH
    }

    /**
     * With these defaults the layout is square: its height equals its width.
     */
    private double ratio = 1;

    private FixedType ratioType = FixedType.HEIGHT;

    public FixedRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    public void setRatioType(FixedType ratioType) {
        this.ratioType = ratioType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratioType == FixedType.HEIGHT) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // Only the size of the width spec is used, whatever its mode: a width of 300 and a
            // ratio of 0.5 give an exact height of 150. The product is truncated, so 301 × 0.5
            // also gives 150.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (width * ratio), View.MeasureSpec.EXACTLY);
        } else {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // The same rule in the other direction: a height of 200 and a ratio of 1.5 give an
            // exact width of 300.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (height * ratio), View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
