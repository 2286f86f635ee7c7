/*
 * Each constant carries the short request key, read through the public key field.
 */
package com.batch.android.config;

/**
 * Keys of the device state sent with a placement request.
 */
public enum ParamKeys {
    SCREEN_WIDTH("sw"),
    SCREEN_HEIGHT("sh"),
    LOCATION_STATUS("loc"),
    BATTERY_LEVEL("bat");

    public final String key;

    ParamKeys(String key) {
        this.key = key;
    }
}
