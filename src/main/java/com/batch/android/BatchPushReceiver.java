/*
 * Forwards every broadcast it receives to BatchPushService by copying the intent and retargeting
 * the copy to the service class, so the message is handled in the service rather than in
 * onReceive.
 */
package com.batch.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages and hands them to BatchPushService.
 */
public class BatchPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, BatchPushService.class));
    }
}
