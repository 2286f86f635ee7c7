/*
 * Runs on the IntentService worker thread, one message at a time. It drops intents without the
 * SDK's payload, builds the launcher intent carrying all of the message's extras, and posts an
 * auto-cancelling notification titled from "title" with text from "msg". PushModule supplies both
 * the payload check and an optional large icon.
 */
package com.batch.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.batch.android.ads.PushModule;

/**
 * Shows a push message as a notification that opens the app's launcher activity with the message's
 * extras, "com.batch" among them. Messages without that payload are not the SDK's and are ignored.
 */
public class BatchPushService extends IntentService {
    public BatchPushService() {
        // The name only labels the worker thread.
        super("BatchPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!PushModule.getInstance().hasBatchPayload(intent)) {
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // An app with no launcher activity gets no notification.
        if (launch == null) {
            return;
        }
        launch.putExtras(intent.getExtras());
        // The notification's id is its PendingIntent's request code too, so each keeps its own extras.
        int id = (int) System.currentTimeMillis();
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("msg"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The large icon is optional; without one the notification shows only the app's own icon.
        if (PushModule.getInstance().getIcon() != null) {
            builder.setLargeIcon(PushModule.getInstance().getIcon());
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
