/*
 * A FrameLayout that exposes the most recently constructed instance and its latest size through
 * static fields. It forwards each size change to at most one listener. The static width and height
 * are updated before the listener runs, so the listener can read them already current.
 */
package com.tordaro.pianofull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ContainerView extends FrameLayout {
	public static ContainerView instance;
	public static int width;
	public static int height;	
	private SizeChangedListener sizeChangedListener;
	public ContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each construction overwrites the static reference, so it always points at the newest
		// container.
		instance=this;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width=w;
		height=h;
		if (sizeChangedListener!=null) { 
			sizeChangedListener.onContainerSizeChanged(w, h, oldw, oldh);
		}
	}
	
	public void setOnSizeChangedListener(SizeChangedListener l) {
		// Replaces any earlier listener. Passing null stops notifications, because onSizeChanged
		// checks for null.
		sizeChangedListener=l;
	}

	public interface SizeChangedListener {
		void onContainerSizeChanged(int w, int h, int oldw, int oldh);
	}

}
