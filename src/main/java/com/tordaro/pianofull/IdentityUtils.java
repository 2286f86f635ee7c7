package com.tordaro.pianofull;

import android.content.Context;
import android.provider.Settings;

public class IdentityUtils {

	/**
	 * The device's Android id, which stays the same for this device and user.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
