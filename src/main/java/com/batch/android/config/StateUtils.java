/*
 * Static readers of the device state, each taking a Context: screen size in pixels, location
 * permission level and battery level.
 */
package com.batch.android.config;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Device state sent with a placement request.
 */
public final class StateUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return 0 without a location permission, 1 with the coarse one only, 2 with the fine one
     */
    public static int getLocationStatus(Context context) {
        if (Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
            return 2;
        }
        // Fine location is checked first, so an app holding both permissions reports 2.
        return Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context) ? 1 : 0;
    }

    /**
     * @return the battery level from 0 to 1, or null when the system does not tell it
     */
    public static Float getBatteryLevel(Context context) {
        // Passing a null receiver reads the sticky battery broadcast once without registering
        // anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 45 with scale 100 gives 0.45, and the float cast stops this from
        // truncating to 0. A missing extra (-1) or a zero scale gives null, which also avoids
        // dividing by zero.
        return (level < 0 || scale <= 0) ? null : (float) level / scale;
    }
}
