/*
 * Wraps a ViewPager that it creates itself and adds so that it fills the frame. Child clipping is
 * turned off on both the container and the pager, so pages outside the pager's bounds still draw.
 * The listener wrapper invalidates the container on each scroll step, so those pages redraw as the
 * pager moves.
 */
package com.batch.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager that fills it and shows the neighbouring pages beside the current one.
 */
public class PagerContainer extends FrameLayout {
    /**
     * Created in the constructor; callers reach it through getViewPager to set its adapter and
     * other options.
     */
    private final ViewPager pager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        pager = new ViewPager(context);
        pager.setClipChildren(false);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getViewPager() {
        return pager;
    }

    /**
     * Listens to the pager, redrawing the container as pages scroll so the neighbours follow.
     */
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        // A null listener clears the pager's listener, and scroll steps then no longer invalidate
        // the container.
        pager.setOnPageChangeListener(listener == null ? null : new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Invalidated on every scroll step, before the caller's callback, so the
                // neighbouring pages drawn past the pager's bounds are redrawn too.
                invalidate();
                listener.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }
}
