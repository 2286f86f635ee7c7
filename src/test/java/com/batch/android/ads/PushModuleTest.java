/*
 * Drives push registration, notification-type storage, notification dismissal and notification
 * display in a Robolectric app, against a local SdkWebService that records each request by its
 * type. Every test starts from resetStatics, which clears the shared PushModule singleton's sender
 * id and types, the dispatcher, AppConfig and StorageManager, so a token stored by one test never
 * suppresses the request in the next. Asynchronous work is awaited with waitUntil, which advances
 * the main looper while polling a condition.
 */
package com.batch.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.batch.android.Batch;
import com.batch.android.BatchPushService;
import com.batch.android.PushNotificationType;
import com.batch.android.config.AppConfig;
import com.batch.android.config.StorageManager;
import com.batch.android.config.TaskRunnable;
import com.batch.android.config.TaskScheduler;
import com.batch.android.config.Webservice;
import com.batch.android.dispatch.OfferDispatcher;
import com.tordaro.pianofull.AdvancedPreferencesActivity;
import com.tordaro.stubs.SdkWebService;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push through Batch.Push and PushModule's public calls, as an app makes them around Batch.onStart. */
@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {

	/**
	 * The shared singleton, so its fields carry over between tests unless resetStatics clears
	 * them.
	 */
	private final PushModule push = PushModule.getInstance();
	private SdkWebService server;
	private Activity activity;

	@Before
	public void startServer() throws Exception {
		// Runs before the server starts and the activity is built, so no config or token left by
		// an earlier test is read at startup.
		resetStatics();
		server = new SdkWebService().start();
		activity = Robolectric.buildActivity(AdvancedPreferencesActivity.class).create().get();
		// The permissions the manifest asks for, as the user's install grants them.
		shadowOf(activity.getApplication()).grantPermissions("com.google.android.c2dm.permission.RECEIVE",
				activity.getPackageName() + ".permission.C2D_MESSAGE", "android.permission.WAKE_LOCK");
		// Sends web-service calls to the local server; it is set after the reset so the cleared
		// config receives it, and false keeps it in memory only, as ConfigTest shows.
		AppConfig.getInstance(activity).set(Webservice.BASE_URL_KEY, server.baseUrl(), false);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		resetStatics();
	}

	/** A new dispatcher (not started), config and storage, and a push module with no settings. */
	private void resetStatics() throws Exception {
		push.senderId = null;
		push.notificationTypes = null;
		AdsTestSupport.newDispatcher();
		AppConfig.clearInstance();
		StorageManager.reset();
	}

	private AppConfig config() {
		return AppConfig.getInstance(activity);
	}

	/** Restarts the SDK, as an activity that stops and starts again does. */
	private void restart(String senderId) {
		// Stopping first makes the next onStart a fresh start, and the sender id set in between is
		// the one it registers with, as the sender-2 case shows.
		Batch.onStop(activity);
		push.setSenderId(senderId);
		Batch.onStart(activity);
	}

	@Test
	public void aTokenReachesTheServiceOnceAndAChangedSenderIdAsksAgain() throws Exception {
		push.setSenderId("sender-1");
		Batch.onStart(activity);
		// The token request goes out from background work, so the test polls rather than asserting
		// right after onStart.
		waitUntil(() -> server.received("PUSH_TOKEN").size() == 1);
		JSONObject request = server.received("PUSH_TOKEN").get(0);
		String token = request.getString("tok");
		assertTrue(token.startsWith("sender-1:"));
		// No notification types were set in this test, and the request carries 15 for them.
		assertEquals(15, request.getInt("nty"));
		assertEquals(token, config().get("push.token"));
		// The app version is stored with the token; readRegistrationId drops the token once the
		// version no longer matches, as the next test shows.
		assertEquals("1", config().get("push.appversion"));
		assertEquals(token, push.getRegistrationId());

		restart("sender-1"); // the same token again: nothing is sent
		// Lets the first restart's tasks finish before the sender changes, so any request they
		// made would be counted by the exact size check below.
		waitForTasks();
		restart("sender-2");
		waitUntil(() -> server.received("PUSH_TOKEN").size() >= 2);
		List<JSONObject> sent = server.received("PUSH_TOKEN");
		// Exactly two, so the restart with the unchanged sender id added none.
		assertEquals(2, sent.size());
		assertTrue(sent.get(1).getString("tok").startsWith("sender-2:"));
	}

	@Test
	public void aTokenOfAnotherAppVersionIsNotKept() {
		// Gives the dispatcher a context, because this test calls readRegistrationId without any
		// onStart.
		OfferDispatcher.getInstance().setContext(activity);
		config().set("push.token", "sender-1:install", true);
		config().set("push.appversion", "1", true);
		assertEquals("sender-1:install", push.readRegistrationId());
		// A stored version of "0" no longer matches the app's "1", so the same token now reads as
		// absent.
		config().set("push.appversion", "0", true);
		assertNull(push.readRegistrationId());
	}

	@Test
	public void notificationTypesSetBeforeStartAreStoredAtStart() {
		Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.ALERT, PushNotificationType.SOUND));
		// Before onStart the types are held only in the PushModule field, and nothing is written
		// to config.
		assertNull(config().get("push.notiftype"));
		Batch.onStart(activity);
		// 3 is ALERT plus SOUND, the value toValue gives for that set.
		assertEquals("3", config().get("push.notiftype"));
	}

	@Test
	public void notificationTypesAreOneBitEach() {
		// SOUND with LIGHTS gives 10 here, and ALERT with SOUND gives 3 above, so SOUND is 2,
		// ALERT 1 and LIGHTS 8; if two types shared a bit, the sums would not come out like this.
		assertEquals(10, PushNotificationType.toValue(EnumSet.of(PushNotificationType.SOUND, PushNotificationType.LIGHTS)));
	}

	@Test
	public void dismissClearsPostedNotifications() {
		Batch.onStart(activity);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted straight through the manager, with no Batch payload, is still
		// removed by the dismissal.
		manager.notify(1, new Notification.Builder(activity).setSmallIcon(android.R.drawable.star_on).build());
		Batch.Push.dismissBatchNotifications();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void eachNotificationOpensTheAppWithItsOwnMessage() throws Exception {
		for (String message : new String[] {"first", "second"}) {
			// The com.batch extra marks the intent as a Batch push, the same key hasBatchPayload
			// checks; msg becomes the notification text.
			Intent received = new Intent().putExtra("com.batch", "{}").putExtra("msg", message);
			// handleIntent runs the service's work on the test thread, so the notification is
			// posted by the time it returns.
			Robolectric.buildIntentService(BatchPushService.class, received).create().handleIntent();
			Thread.sleep(2); // a notification's id is the time it is shown
		}
		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Two notifications mean the ids differed; a repeated id would have replaced the first.
		assertEquals(2, shown.size());
		for (Notification notification : shown) {
			// getSavedIntent is the intent the PendingIntent would start, so each tap carries the
			// message of its own notification.
			Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(notification.extras.getString(Notification.EXTRA_TEXT), opened.getStringExtra("msg"));
		}
	}

	@Test
	public void onlyAnIntentWithTheBatchPayloadHasIt() {
		// Only the com.batch key counts; the same JSON under another key is not a payload.
		assertTrue(push.hasBatchPayload(new Intent().putExtra("com.batch", "{}")));
		assertFalse(push.hasBatchPayload(new Intent().putExtra("other", "{}")));
	}

	/** Waits until the tasks scheduled so far have run. */
	private void waitForTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// A marker task; when it runs, the scheduler has reached the point where it was queued.
		TaskScheduler.getInstance(activity).schedule(new TaskRunnable() {
			@Override
			public String getTaskIdentifier() {
				return "test";
			}

			@Override
			public void run() {
				done.set(true);
			}
		});
		waitUntil(done::get);
	}

	private static void waitUntil(BooleanSupplier condition) {
		// A 20-second wall-clock limit, so a condition that never holds fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Advances Robolectric's main looper by 10 ms of its clock, running posted main-thread
			// work that background tasks may be waiting on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (System.currentTimeMillis() > end) fail("timed out");
			// A real 5 ms pause gives background threads time to make progress between checks.
			SystemClock.sleep(5);
		}
	}
}
