// Stand-in for the analytics service, which can't be had here: it only counts the open sessions
// and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    public static int openSessions;

    public static void onStartSession(Context context) {
        openSessions++;
        Log.i("analytics", "session started by " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        openSessions--;
        Log.i("analytics", "session ended by " + context.getClass().getSimpleName());
    }
}
