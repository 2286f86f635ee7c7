/*
 * Sets up and tears down the SDK for the ad tests. The constructor's order matters. It clears the
 * dispatcher singleton, starts the web service with any mode rule, grants network-state permission
 * and builds a plain activity. Only after the config points at the service and autoLoad is set
 * does Batch.onStart run. stop undoes this and resets the statics held by the module and storage,
 * so the next constructor finds a new process. display and waitUntil drive Robolectric's activity
 * starts and main looper for the tests.
 */
package com.batch.android.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import com.batch.android.AdActivity;
import com.batch.android.AdDisplayListener;
import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchAdsListener;
import com.batch.android.config.AppConfig;
import com.batch.android.config.ObjectStorageManager;
import com.batch.android.config.StorageManager;
import com.batch.android.config.Webservice;
import com.batch.android.dispatch.OfferDispatcher;
import com.tordaro.stubs.SdkWebService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the SDK on the ad service stand-in as an app does, and puts the SDK's statics back. */
public class AdsTestSupport {
	public final SdkWebService server;
	public final Activity activity;

	/** Starts the stand-in and Batch on a plain activity, loading ads automatically or not. */
	public AdsTestSupport(boolean autoLoad) throws Exception {
		this(autoLoad, 0);
	}

	/** The same, with a lifetime display limit on the whole loading mode (0 for none). */
	public AdsTestSupport(boolean autoLoad, int modeLifetime) throws Exception {
		newDispatcher();
		server = new SdkWebService().start();
		// Registered before Batch starts, under the loading mode that matches autoLoad.
		if (modeLifetime > 0) server.registerModuleRule(autoLoad ? "AUTO_LOAD" : "ADS", modeLifetime);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Written before onStart so that Batch starts against the test service.
		AppConfig.getInstance(activity).set(Webservice.BASE_URL_KEY, server.baseUrl(), false);
		Batch.Ads.setAutoLoad(autoLoad);
		Batch.onStart(activity);
	}

	/** Stops Batch and the stand-in, and leaves the SDK as a new process finds it. */
	public void stop() throws Exception {
		Batch.onStop(activity);
		Batch.onDestroy(activity);
		server.stop();
		newDispatcher();
		AdModule ads = AdModule.getInstance();
		// AdModule.getInstance returns the same object across tests, so its fields are put back by
		// hand.
		ads.autoLoad = true;
		ads.impressionScheduler = null;
		ads.displayListeners.clear();
		AppConfig.clearInstance();
		StorageManager.reset();
		ObjectStorageManager.reset();
	}

	/** The SDK starts on a new dispatcher, not started, as in a new process. */
	static void newDispatcher() throws Exception {
		// setAccessible lets the field be written whatever its access.
		Field dispatcher = OfferDispatcher.class.getDeclaredField("instance");
		dispatcher.setAccessible(true);
		dispatcher.set(null, null);
	}

	/** Displays the placement's ad and opens the AdActivity that display started. */
	public ActivityController<AdActivity> display(String placement, AdDisplayListener listener) {
		// Display returns false when no ad is ready, and the test then fails here rather than
		// working on a missing intent.
		if (!Batch.Ads.display(activity, placement, listener)) fail("no ad displayed for " + placement);
		// Builds the AdActivity from the intent that the display call started and takes it through
		// setup.
		return Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// Gives up after 20 seconds of wall time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// A real sleep lets background threads move on, and then 10 ms of main looper time is
			// idled so posted callbacks run.
			SystemClock.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** A listener to ad loads and displays that writes down what it hears. */
	public static class Heard implements AdDisplayListener, BatchAdsListener {
		/**
		 * Copy-on-write, since callbacks may add to it while the test reads it.
		 */
		public final List<String> events = new CopyOnWriteArrayList<>();

		@Override
		public void onAdDisplayed() {
			events.add("displayed");
		}

		@Override
		public void onAdClicked() {
			events.add("clicked");
		}

		@Override
		public void onAdClosed() {
			events.add("closed");
		}

		@Override
		public void onAdCancelled() {
			events.add("cancelled");
		}

		@Override
		public void onNoAdDisplayed() {
			events.add("no ad");
		}

		@Override
		public void onAdAvailableForPlacement(String placement) {
			events.add("available " + placement);
		}

		@Override
		public void onFailToLoadAdForPlacement(String placement, BatchAdsError error) {
			// Written as the error's string form followed by the placement, for example
			// NO_AD_AVAILABLE rating.
			events.add(error + " " + placement);
		}
	}
}
