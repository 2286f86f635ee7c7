/*
 * Holds the mutable state ViewScroll draws for each item: bitmap, label, corner badge, press
 * highlight and fade-in alpha.
 */
package com.tordaro.widgets;

import android.graphics.Bitmap;

public class ScrollItem {

    public Bitmap bitmap;
    public String label;
    public Bitmap badge;
    public boolean highlighted;

    public int alpha;

}
