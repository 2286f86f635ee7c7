// Stand-in for Google's cloud messaging (push token registration), which can't be had here.
package com.tordaro.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registers the app for a sender id and gives its push token: made from the sender id and an id
 * kept for this install, so the same sender id gives the same token and another sender id another
 * one.
 */
public final class CloudMessaging {
    public static String register(Context context, String senderId) {
        if (senderId == null || senderId.isEmpty()) {
            throw new IllegalArgumentException("No sender id");
        }
        SharedPreferences preferences = context.getSharedPreferences("messaging_stand_in", Context.MODE_PRIVATE);
        String install = preferences.getString("install", null);
        if (install == null) {
            install = UUID.randomUUID().toString();
            preferences.edit().putString("install", install).commit();
        }
        // Made locally with no network call, so it never fails offline as Google's registration
        // can.
        return senderId + ":" + install;
    }
}
