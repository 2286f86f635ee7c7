// Stand-in for Google Play services (availability check), which can't be had here.
package com.batch.android.config;

import android.content.Context;

/**
 * Google Play services as the SDK sees them: present and up to date on this device.
 */
public final class PlayServices {
    public static boolean isUpToDate(Context context) {
        // True for any non-null context; the device is never consulted.
        return context != null;
    }
}
