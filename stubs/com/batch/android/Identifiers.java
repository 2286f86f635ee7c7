// Stand-in for Google Play services' advertising identifiers, which can't be had here.
package com.batch.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The advertising id and the tracking id of this install: random ids made once and kept.
 */
public final class Identifiers {
    private final String advertisingId;

    private final String trackingId;

    private Identifiers(String advertisingId, String trackingId) {
        this.advertisingId = advertisingId;
        this.trackingId = trackingId;
    }

    public static Identifiers get(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("identifiers_stand_in", Context.MODE_PRIVATE);
        return new Identifiers(kept(preferences, "advertising"), kept(preferences, "tracking"));
    }

    /**
     * Each app gets its own random ids, which are reset with the app's data; Google's advertising
     * id is one per device, shared by all apps.
     */
    private static String kept(SharedPreferences preferences, String key) {
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).commit();
        }
        return id;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getTrackingId() {
        return trackingId;
    }
}
