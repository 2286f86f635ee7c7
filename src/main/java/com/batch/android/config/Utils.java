/*
 * Static helpers for pixel-to-dp conversion, MD5 hex digests, reflective class lookup and
 * permission checks.
 */
package com.batch.android.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    public static float pxToDp(int px, Context context) {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        if (px == 0) {
            return px;
        } else {
            // Density is densityDpi over 160; e.g. at 480 dpi density is 3, so 90 px gives 30 dp.
            float density = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            return px / density;
        }
    }

    public static String md5Hex(byte[] b) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        b = md.digest(b);

        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            // Masking maps signed bytes to 0-255, so -1 becomes 255 (ff).
            int iv = v & 0xff;
            // A leading zero keeps every byte two hex digits, giving 32 characters for MD5's 16
            // bytes.
            if (iv < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(iv));
        }
        return sb.toString();
    }

    public static boolean isClassAvailable(String className) {
        boolean res = false;
        // Any Throwable from the lookup, not only a missing class, yields false.
        try {
            Class.forName(className);
            res = true;
        } catch (Throwable t) {
            // swallow
        }
        return res;
    }

    public static boolean hasPermission(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
