/*
 * Four notification capabilities encoded as bits by ordinal, so the order of declaration fixes the
 * value sent to the server.
 */
package com.batch.android;

import java.util.EnumSet;

/**
 * What a push notification may do. Each type is one bit of the value sent to the server.
 */
public enum PushNotificationType {
    ALERT,
    SOUND,
    VIBRATE,
    LIGHTS;

    /**
     * @return the bit mask of the given types, bit n standing for the type of ordinal n
     */
    public static int toValue(EnumSet<PushNotificationType> types) {
        int value = 0;
        for (PushNotificationType type : types) {
            // For example, ALERT and VIBRATE give 1 | 4 = 5, and an empty set gives 0.
            value |= 1 << type.ordinal();
        }
        return value;
    }
}
