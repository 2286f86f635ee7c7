/*
 * Static drawable resource ids; ViewScroll decodes loader as its placeholder item bitmap.
 */
package com.tordaro.widgets;

public final class Drawables {
    public static int icon = 0x7f020056;
    public static int loader = 0x7f020059;
}
