/*
 * Static facade over the SDK's singletons: OfferDispatcher holds the context, the current activity
 * and the dispatch state, AdModule and PushModule are the lifecycle modules, and ResourceManager
 * sends the web-service calls. onStart must run first. It loads the API key once, moves the
 * dispatcher to READY and, only on that change, begins a session and starts the modules. onStop
 * undoes this, but only for the activity the dispatcher holds, and onDestroy shuts the modules
 * down once no activity is held. The nested Unlock, Ads and Push classes forward straight to
 * AdsManager, ResourceManager, AdModule and PushModule.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.batch.android.ads.AbstractModule;
import com.batch.android.ads.AdModule;
import com.batch.android.ads.AdsManager;
import com.batch.android.ads.PushModule;
import com.batch.android.config.AppConfig;
import com.batch.android.config.Logger;
import com.batch.android.dispatch.DispatchState;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.dispatch.StateUpdater;
import com.batch.android.webservice.query.callback.CodeUnlockCallback;
import com.batch.android.webservice.query.callback.RestoreCallback;
import com.batch.android.webservice.query.callback.UnlockCallback;

import java.util.EnumSet;
import java.util.UUID;

/**
 * The SDK's entry points. The app calls onStart/onStop/onDestroy/onNewIntent from its activity's
 * own; the API key is the manifest's application meta-data {@link #API_KEY_META_DATA}.
 */
public final class Batch {
    /**
     * Name of the application meta-data holding the API key.
     */
    public static final String API_KEY_META_DATA = "com.batch.android.APIKEY";

    /**
     * Fixed order: start, stop and shutdown walk the modules in this order, ads first.
     */
    private static final AbstractModule[] modules = {AdModule.getInstance(), PushModule.getInstance()};

    /**
     * Read once from the manifest and kept for the life of the process; null until a start finds
     * it, and ResourceManager refuses every call while it is null.
     */
    private static String apiKey;

    /**
     * A new random UUID on each successful start, so a restart after onStop gives a new session.
     */
    private static String sessionID;

    static String getAPIKey() {
        return apiKey;
    }

    public static String getSessionID() {
        return sessionID;
    }

    /**
     * Ads may use the advertising id of Google Play services.
     */
    public static boolean shouldUseAdvertisingID() {
        return true;
    }

    /**
     * Starts the SDK for the activity: the dispatcher becomes READY, a session begins, the modules
     * start, offers kept from before are delivered and the start request is sent. Without an API
     * key nothing starts.
     */
    public static void onStart(Activity activity) {
        final OfferDispatcher dispatcher = OfferDispatcher.getInstance();
        // Context and activity are set before the key check, so they are updated even when
        // starting fails.
        dispatcher.setContext(activity);
        dispatcher.setActivity(activity);
        if (apiKey == null) {
            apiKey = readAPIKey(activity);
            if (apiKey == null) {
                Logger.error(false, "Batch: no API key in the manifest meta-data " + API_KEY_META_DATA + ", not started");
                return;
            }
            // Only logs; a key matching the configured development pattern still starts normally.
            if (apiKey.matches(AppConfig.getInstance(activity).get("app.key.devpattern"))) {
                Logger.info(false, "Batch: started with a development API key");
            }
        }
        // Returning null when already READY asks for no change; the check below relies on
        // updateState reporting false then, so a repeated onStart without onStop opens no new
        // session.
        boolean started = dispatcher.updateState(new StateUpdater() {
            @Override
            public DispatchState update(DispatchState state) {
                return state == DispatchState.READY ? null : DispatchState.READY;
            }
        });
        if (!started) {
            return;
        }
        sessionID = UUID.randomUUID().toString();
        for (AbstractModule module : modules) {
            module.start();
        }
        // Offers kept from an earlier run are delivered before the new start request is sent.
        AdsManager.getInstance().deliverPendingOffers();
        ResourceManager.start(dispatcher, new UnlockCallback(dispatcher));
    }

    private static String readAPIKey(Activity activity) {
        try {
            // The metaData bundle is filled only because GET_META_DATA is requested.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing bundle or key gives null, which onStart treats as having no key.
            return metaData == null ? null : metaData.getString(API_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Stops the SDK when the activity that started it stops: the dispatcher goes OFF and the
     * modules stop.
     */
    public static void onStop(Activity activity) {
        final OfferDispatcher dispatcher = OfferDispatcher.getInstance();
        // Only the activity the dispatcher holds may stop the SDK; a stop from any other activity
        // is ignored.
        if (dispatcher.getActivity() != activity) {
            return;
        }
        // Only READY goes to OFF; any other state is left as it is and the modules are not
        // stopped.
        boolean stopped = dispatcher.updateState(new StateUpdater() {
            @Override
            public DispatchState update(DispatchState state) {
                return state == DispatchState.READY ? DispatchState.OFF : null;
            }
        });
        // The activity is cleared even when the state did not change, which lets onDestroy see
        // that none is left.
        dispatcher.setActivity(null);
        if (stopped) {
            for (AbstractModule module : modules) {
                module.stop();
                // Each module gets stop and then onStopped before the next module is touched.
                module.onStopped();
            }
        }
    }

    /**
     * Shuts the modules down when no started activity is left.
     */
    public static void onDestroy(Activity activity) {
        // Modules shut down only while no activity is held, which is the case after this
        // activity's onStop cleared it.
        if (OfferDispatcher.getInstance().getActivity() == null) {
            for (AbstractModule module : modules) {
                module.onShutdown();
            }
        }
    }

    /**
     * The activity that got a new intent is the one results are delivered on.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        // Only the activity is replaced; the intent itself is not read here.
        OfferDispatcher.getInstance().setActivity(activity);
    }

    /**
     * Promo codes, restore and automatic offers.
     */
    public static final class Unlock {
        public static void setUnlockListener(BatchUnlockListener listener) {
            AdsManager.getInstance().setUnlockListener(listener);
        }

        public static void redeemCode(String code, BatchCodeListener listener) {
            OfferDispatcher dispatcher = OfferDispatcher.getInstance();
            // The callback wraps the app's listener; the request itself runs on ResourceManager's
            // pool.
            ResourceManager.redeemCode(dispatcher, code, new CodeUnlockCallback(dispatcher, code, listener));
        }

        public static void restore(BatchRestoreListener listener) {
            OfferDispatcher dispatcher = OfferDispatcher.getInstance();
            ResourceManager.restore(dispatcher, new RestoreCallback(dispatcher, listener));
        }
    }

    /**
     * Ads: automatic or manual loading, and display by placement.
     */
    public static final class Ads {
        public static void setAutoLoad(boolean autoLoad) {
            AdModule.getInstance().setAutoLoad(autoLoad);
        }

        public static void loadForPlacement(String placement, BatchAdsListener listener) {
            AdModule.getInstance().loadForPlacement(placement, listener);
        }

        public static boolean display(Activity activity, String placement, AdDisplayListener listener) {
            return AdModule.getInstance().display(activity, placement, listener);
        }

        public static boolean hasAdReadyForPlacement(String placement) {
            return AdModule.getInstance().hasAdReadyForPlacement(placement);
        }
    }

    /**
     * Push notifications: their types, and dismissing those shown.
     */
    public static final class Push {
        public static void setNotificationsType(EnumSet<PushNotificationType> notificationTypes) {
            PushModule.getInstance().setNotificationTypes(notificationTypes);
        }

        public static void dismissBatchNotifications() {
            PushModule.getInstance().dismissNotifications();
        }
    }
}
