/*
 * Two static pass-throughs. One asks PlayServices whether the services are up to date; the other
 * registers with CloudMessaging for a sender id and returns the result.
 */
package com.batch.android.config;

import android.content.Context;

import com.tordaro.stubs.CloudMessaging;

/**
 * The push token of this app for a sender id, from the messaging service of Google Play services.
 */
public final class PushTokenProvider {
    public static boolean isPlayServicesAvailable(Context context) {
        return PlayServices.isUpToDate(context);
    }

    public static String fetchToken(Context context, String senderId) {
        return CloudMessaging.register(context, senderId);
    }
}
