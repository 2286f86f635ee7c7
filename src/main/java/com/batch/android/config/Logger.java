/*
 * Thin static wrapper over android.util.Log. The forms without a boolean always use the plain tag,
 * while the boolean forms choose their tag through tag.
 */
package com.batch.android.config;

import android.util.Log;

/**
 * SDK log. The boolean forms say whether the message is internal (logged under "Batch.internal")
 * or meant for the app's developer (logged under "Batch").
 */
public final class Logger {
    private static final String TAG = "Batch";

    /**
     * For example, tag(true) gives Batch.internal and tag(false) gives Batch.
     */
    private static String tag(boolean internal) {
        return internal ? TAG + ".internal" : TAG;
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void error(boolean internal, String msg) {
        Log.e(tag(internal), msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void warning(boolean internal, String msg) {
        Log.w(tag(internal), msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(boolean internal, String msg) {
        Log.i(tag(internal), msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Passes the throwable on, so Log prints its stack trace after the message.
     */
    public static void debug(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }
}
