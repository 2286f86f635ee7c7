package com.batch.android.ads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.batch.android.AdActivity;
import com.batch.android.AdDisplayListener;
import com.batch.android.Batch;
import com.batch.android.BatchAdsError;
import com.batch.android.BatchAdsListener;
import com.batch.android.Identifiers;
import com.batch.android.cache.ImpressionDatabase;
import com.batch.android.cache.ImpressionWsTask;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.ads.manual.AbstractPlacement;
import com.batch.android.ads.manual.AutoLoadPlacement;
import com.batch.android.ads.manual.ManualAdLoader;
import com.batch.android.module.ConditionMatcher;
import com.batch.android.module.ModuleType;
import com.batch.android.config.AppConfig;
import com.batch.android.config.Logger;
import com.batch.android.config.PlayServices;
import com.batch.android.config.UrlBuilder;
import com.batch.android.config.UrlParameter;
import com.batch.android.config.Utils;
import com.batch.android.dispatch.DispatchState;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.dispatch.StateCallback;
import com.batch.android.event.Event;
import com.batch.android.event.EventSendTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the Ads module API
 *
 */
public final class AdModule extends AbstractModule implements EventSendTask.Listener {

    //local instance
    private static AdModule instance = new AdModule();

    // Tracker attributes
    ImpressionDatabase impressionStore;

    /**
     * This is the batch size passed to getImpressionsToSend. onImpressionsSent also compares
     * against it to decide whether to restart the scheduler. It is 0 until start parses it.
     */
    int impressionQuantity; // impressiontracker.batch.quantity

    // impression scheduler
    EventSendTask impressionScheduler;
    //ad provider
    AbstractPlacement adProvider;

    // Auto load mode
    boolean autoLoad = true;

    /**
     * Set only for the duration of a display call; see display.
     */
    private AtomicBoolean displaying = new AtomicBoolean(false);

    /**
     * Listeners that will be warned when an ad is displayed, clicked, closed, ...
     */
    Map<String, AdDisplayListener> displayListeners = new HashMap<>();

    /**
     * Check that the AdActivity is well declared in the AndroidManifest
     *
     * @param context application context
     * @return true if AdActivity is correctly declared
     */
    private boolean isAdActivityDeclared(Context context) {
        Intent adActivityIntent = new Intent().setClassName(context, AdActivity.class.getName());
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(adActivityIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The intent names the component explicitly, so an empty result means AdActivity is not
        // declared in the manifest.
        return activities.size() > 0;
    }

    /**
     * Check that the minimal requirements to display ads are met
     *
     * @param context application context
     * @return true if conditions are met
     */
    private boolean canDisplayAds(Context context) {
        // These are the same four checks that start applies one by one. start logs which one
        // failed; this returns only the combined result.
        return isAdActivityDeclared(context)
                && PlayServices.isUpToDate(context)
                && Batch.shouldUseAdvertisingID()
                && Utils.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, context);
    }

    final Map<String, Object> buildImpressionMap(ViewableImpression impression, String placementId) {
        Map<String, Object> impressionTrack = new HashMap<>();
        impressionTrack.put("viewableId", impression.getViewableId());
        impressionTrack.put("moduleId", impression.getId());
        impressionTrack.put("campaignId", String.valueOf(impression.getCampaignId()));
        impressionTrack.put("placementId", placementId);
        return impressionTrack;
    }

    /**
     * Get the Instance
     *
     * @return Module instance
     */
    public static AdModule getInstance() {
        return instance;
    }

    /**
     * Close the database
     */
    private void closeDatabase() {
        try {
            if (impressionStore != null) {
                impressionStore.close();
            }
        } catch (Exception e) {
            Logger.error("Error while closing  ads DB", e);
        }
        // The field is cleared even if close throws, so later trackImpression calls skip storing
        // instead of using a closed store.
        impressionStore = null;
    }

    @Override
    public String getModuleName() {
        return "ads";
    }

    @Override
    public int getStatus() {
        Context context = OfferDispatcher.getInstance().getContext();
        // Returns 1 only when a context exists and all display requirements hold, otherwise 0.
        return (context != null && canDisplayAds(context)) ? 1 : 0;
    }

    @Override
    public List<Event> getPendingImpressions() {
        // The list is filled from inside runIfReady. When that does not run, an empty list is
        // returned.
        final List<Event> pendingImpressions = new ArrayList<>();

        OfferDispatcher.getInstance().runIfReady(new Runnable() {
            @Override
            public void run() {
                pendingImpressions.addAll(impressionStore.getImpressionsToSend(impressionQuantity));
            }
        });

        return pendingImpressions;
    }

    /**
     * Store an impression, start its sending and notify the display listener.
     *
     * @param impression  {@link ViewableImpression} to be added in the store
     * @param placementId placementId where the impression was displayed
     */
    public void trackImpression(final ViewableImpression impression, final String placementId) {
        OfferDispatcher.getInstance().withState(new StateCallback() {
            @Override
            public void onState(DispatchState state) {
                // While the dispatcher is NOT_READY nothing is stored and adProvider is not
                // told. The display listener below is still notified through runOrSave.
                if (state != DispatchState.NOT_READY) {
                    // ConditionMatcher receives the impression before the store null check, so it
                    // runs even when the store is missing.
                    ConditionMatcher.getInstance().refreshModule(impressionStore, impression, autoLoad ? ModuleType.AUTO_LOAD : ModuleType.ADS);
                    if (impressionStore != null) {
                        Context context = OfferDispatcher.getInstance().getContext();
                        long time = new Date().getTime();
                        String name = "impression-" + impression.getId();
                        Map<String, Object> params = buildImpressionMap(impression, placementId);
                        Event event = new Event(context, time, name, params);
                        impressionStore.addImpression(event);
                        // start the impression scheduler
                        impressionScheduler.start();
                    }
                    // adProvider is notified whether or not the impression could be stored. It is
                    // gone while the module is stopped (OFF), as when an ad screen is turned then.
                    if (adProvider != null) {
                        adProvider.onAdOpened(impression, placementId);
                    }
                }
            }
        });

        OfferDispatcher.getInstance().runOrSave(new Runnable() {
            @Override
            public void run() {
                AdDisplayListener listener = displayListeners.get(impression.getId());
                if (listener != null) {
                    listener.onAdDisplayed();
                }
            }
        });
    }

    // Notify the display listener of a click
    public void trackClick(final ViewableImpression impression, final String placementId) {
        OfferDispatcher.getInstance().runOrSave(new Runnable() {
            @Override
            public void run() {
                AdDisplayListener listener = displayListeners.get(impression.getId());
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
    }

    // Register impression as closed
    public void trackClose(final ViewableImpression impression, final String placementId) {
        OfferDispatcher.getInstance().runOrSave(new Runnable() {
            @Override
            public void run() {
                AdDisplayListener listener = displayListeners.get(impression.getId());
                if (listener != null) {
                    listener.onAdClosed();
                    // Removing the entry after close lets the same module be displayed again,
                    // since display refuses while the key is present.
                    displayListeners.remove(impression.getId());
                }
            }
        });
    }

    // Register impression as cancelled
    public void trackCancel(final ViewableImpression impression, final String placementId) {
        OfferDispatcher.getInstance().runOrSave(new Runnable() {
            @Override
            public void run() {
                AdDisplayListener listener = displayListeners.get(impression.getId());
                if (listener != null) {
                    listener.onAdCancelled();
                }
            }
        });
    }

    // Register no ad was displayed due to an issue
    public void trackNoAdDisplayed(final ViewableImpression impression, final String placementId) {
        // A null impression has no module id to look up, so only adProvider is told.
        if (impression != null) {
            OfferDispatcher.getInstance().runOrSave(new Runnable() {
                @Override
                public void run() {
                    AdDisplayListener listener = displayListeners.get(impression.getId());
                    if (listener != null) {
                        listener.onNoAdDisplayed();
                        // Removed for the same reason as in trackClose, so the module can be
                        // displayed again.
                        displayListeners.remove(impression.getId());
                    }
                }
            });
        }
        adProvider.onAdClosed(impression, placementId);
    }

    /**
     * Create the click url
     *
     * @param placementId placement the ad was displayed for
     * @return The url Uri
     */
    public Uri buildClickUri(ViewableImpression impression, String placementId) {
        try {
            UrlBuilder urlBuilder = new UrlBuilder(impression.getClickUrl(), null, null);

            String advertisingId = Identifiers.get(OfferDispatcher.getInstance().getContext()).getAdvertisingId();

            if (advertisingId != null) {
                urlBuilder.addParameter(UrlParameter.ADVERTISING_ID.key, advertisingId);
            }

            // tracking id
            String atId = Identifiers.get(OfferDispatcher.getInstance().getContext()).getTrackingId();
            if (atId != null) {
                urlBuilder.addParameter(UrlParameter.TRACKING_ID.key, atId);
            }
            urlBuilder.addParameter("plt", placementId);

            // Each identifier is appended only when available, and "plt" always carries the
            // placement id.
            return Uri.parse(urlBuilder.build().toString());
        } catch (Exception e) {
            Logger.error("Error while building click url", e);
            // On any failure the raw click URL is returned without the added parameters.
            return Uri.parse(impression.getClickUrl());
        }
    }

    @Override
    public void start() {
        if (!isAdActivityDeclared(OfferDispatcher.getInstance().getContext())) {
            Logger.info("Batch.Ad not activated");
            return;
        }

        if (!PlayServices.isUpToDate(OfferDispatcher.getInstance().getContext())) {
            Logger.warning(false, "Batch.Ads : Batch Ads require Google Play Services up-to-date, more info: https://batch.com/");
            return;
        }

        if (!Batch.shouldUseAdvertisingID()) {
            Logger.warning(false, "Batch.Ads : Batch Ads requires AdvertisingId, you should allow usage in the Config. More info: https://batch.com/");
            return;
        }

        if (!Utils.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE, OfferDispatcher.getInstance().getContext())) {
            Logger.warning(false, "Batch.Ads : Batch Ads requires the permission android.permission.ACCESS_NETWORK_STATE. More info: https://batch.com/");
            return;
        }

        try {
            //set limits for impression tracker
            String batch_quantity = AppConfig.getInstance(OfferDispatcher.getInstance().getContext()).get("impressiontracker.batch.quantity");
            // parseInt throws on a missing or non-numeric parameter. The catch below then leaves
            // the store, scheduler and adProvider unset, and impressionQuantity stays 0.
            impressionQuantity = Integer.parseInt(batch_quantity);
            // create the store, or keep the one still open from before a stop
            if (impressionStore == null) {
                impressionStore = new ImpressionDatabase(OfferDispatcher.getInstance().getContext());
            }
            // The reset runs before the scheduler is started, so the first send sees the store
            // after the reset.
            impressionStore.resetSendingImpressions();

            // The scheduler is created once and reused across restarts, like the store until
            // onShutdown closes it.
            if (impressionScheduler == null) {
                impressionScheduler = new ImpressionWsTask(OfferDispatcher.getInstance(), this);
            }

            // start the impression scheduler
            impressionScheduler.start();
            // autoLoad is read once, here. A later change has no effect on the provider already
            // built, which is why setAutoLoad is limited to the NOT_READY state.
            adProvider = autoLoad ?
                    new AutoLoadPlacement(impressionStore) :
                    new ManualAdLoader(impressionStore);
        } catch (Exception e) {
            Logger.error("Error while starting impression tracking module", e);
        }
    }

    @Override
    public void stop() {
        // stop releases only the provider. The store and scheduler are kept, and the database is
        // closed only in onShutdown.
        if (adProvider != null) {

            adProvider.stop();
            this.adProvider = null;

        }
    }

    @Override
    public void onShutdown() {
        closeDatabase();
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onImpressionsSent(final List<Event> impressions) {
        Logger.info("AdImpression : onSendSuccess");
        // remove impression from the db
        OfferDispatcher.getInstance().withState(new StateCallback() {
            @Override
            public void onState(DispatchState state) {
                // The store is gone once the SDK has shut down; the answer is dropped then.
                if (state != DispatchState.NOT_READY && impressionStore != null) {
                    List<String> idList = new ArrayList<>();
                    for (Event impression : impressions) {
                        idList.add(impression.getId());
                    }
                    // remove from the db
                    impressionStore.deleteImpressions(idList.toArray(new String[idList.size()]));

                    // A full batch was sent, impressions may be left in the DB: start the scheduler again
                    if (impressions.size() == impressionQuantity) {
                        impressionScheduler.start();
                    }
                }
            }
        });
    }

    @Override
    public void onImpressionsFailed(final List<Event> impressions) {
        Logger.info("AdImpression : onSendFailure");
        OfferDispatcher.getInstance().withState(new StateCallback() {
            @Override
            public void onState(DispatchState state) {
                if (state != DispatchState.NOT_READY && impressionStore != null) {
                    List<String> list = new ArrayList<>();
                    List<String> customList = new ArrayList<>();
                    // get ids
                    for (Event impression : impressions) {
                        if (!impression.isCustom()) {
                            list.add(impression.getId());
                        } else {
                            customList.add(impression.getId());
                        }
                    }

                    // Failed impressions are split by isCustom. Regular ones go through
                    // markSending and custom ones through markSent, so the two kinds end in
                    // different states. Empty lists are skipped to avoid calling the store with no
                    // ids.
                    if (!list.isEmpty()) {
                        impressionStore.markSending(list.toArray(new String[list.size()]));
                    }
                    if (!customList.isEmpty()) {
                        impressionStore.markSent(customList.toArray(new String[customList.size()]));
                    }
                }
            }
        });
    }

    /**
     * Enables or disables the automatic loading of ads when the application starts.
     * The default is {@code true}.
     * <p>
     * If set to {@code false}, you must call {@link Batch.Ads#loadForPlacement(String, BatchAdsListener) loadForPlacement} on your own.
     * <p>
     * This flag must be set when your application starts, before the call to Batch.onStart
     *
     * @param autoLoad true if ads should be loaded automatically
     */
    public void setAutoLoad(final boolean autoLoad) {
        // runIfState returns false outside NOT_READY, and autoLoad is then left unchanged.
        boolean result = OfferDispatcher.getInstance().runIfState(DispatchState.NOT_READY, new Runnable() {
            @Override
            public void run() {
                AdModule.this.autoLoad = autoLoad;
            }
        });

        if (!result) {
            Logger.warning(false, "Batch.Ads.setAutoLoad called when Batch is already started, you must call it before the start of your application, typically on your Application.onCreate");
        }

    }

    /**
     * Load ads for a specific placement, only if {@link Batch.Ads#setAutoLoad(boolean)} is set to false.
     * Failures result in a call to {@link BatchAdsListener#onFailToLoadAdForPlacement(String, BatchAdsError)}.
     *
     * @param listener  an instance of {@link BatchAdsListener} to be called when the ad is loaded or failed to load
     * @param placement the placement identifier
     */
    public void loadForPlacement(final String placement, final BatchAdsListener listener) {
        if (autoLoad) {
            Logger.warning(false, "Batch.Ads.loadForPlacement called with automatic load mode activated, does nothing.");
            return;
        }
        // This check comes after the autoLoad check, so in auto-load mode a null placement only
        // logs and returns.
        if (placement == null) {
            throw new NullPointerException("Batch.Ads.loadForPlacement called with null placement");
        }
        boolean result = OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
            @Override
            public void run() {
                if (!canDisplayAds(OfferDispatcher.getInstance().getContext())) {
                    Logger.warning(false, "Batch.Ads.loadForPlacement called while your Batch Ads integration is not complete, please check your logcat errors for more details.");
                    return;
                }

                // The cast relies on autoLoad being false, which is checked at the top of this
                // method. setAutoLoad only writes the flag in NOT_READY, so the value here is
                // the one start used to pick the provider.
                ManualAdLoader loader = (ManualAdLoader) adProvider;
                loader.loadAdForPlacement(placement, new BatchAdsListener() {
                    @Override
                    public void onAdAvailableForPlacement(final String placement) {
                        // Results reach the caller through runOrSave. With a null listener they
                        // are dropped.
                        OfferDispatcher.getInstance().runOrSave(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onAdAvailableForPlacement(placement);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailToLoadAdForPlacement(final String placement, final BatchAdsError error) {
                        OfferDispatcher.getInstance().runOrSave(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailToLoadAdForPlacement(placement, error);
                                }
                            }
                        });
                    }
                });
            }
        });

        if (!result) {
            Logger.warning(false, "Batch.Ads.loadForPlacement called when Batch is not started, you must call Batch.onStart before any other action.");
        }

    }

    /**
     * Display the Ad for the placement given.
     * <p>
     * When an ad is already being displayed, subsequent call to this method will return false and call the given {@link AdDisplayListener#onNoAdDisplayed}.
     *
     * @param listener  an instance of {@link AdDisplayListener} to receive ad events
     * @param activity  Activity to start the AdActivity from
     * @param placement a String representing a placement the user is currently browsing
     * @return whether the ad will be displayed on the screen
     */
    public boolean display(final Activity activity, final String placement, final AdDisplayListener listener) {
        // The compare-and-set lets only one display call through at a time. A concurrent caller
        // gets onNoAdDisplayed and false. The finally block clears the flag when this method
        // returns, so it guards only the call itself, not the time the AdActivity stays on screen.
        if (!displaying.compareAndSet(false, true)) {
            Logger.warning(false, "Batch.Ads.display called while another ad is being displayed.");
            OfferDispatcher.getInstance().runOrSave(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onNoAdDisplayed();
                    }
                }
            });
            return false;
        }

        try {
            if (activity == null) {
                Logger.warning(false, "Batch.Ads.display called with a null activity.");
                OfferDispatcher.getInstance().runOrSave(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onNoAdDisplayed();
                        }
                    }
                });
                return false;
            }

            if (placement == null) {
                Logger.warning(false, "Batch.Ads.display called with a null placement reference.");
                OfferDispatcher.getInstance().runOrSave(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onNoAdDisplayed();
                        }
                    }
                });
                return false;
            }

            if (!isAdActivityDeclared(OfferDispatcher.getInstance().getContext())) {
                Logger.warning(false, "Batch.Ads.display called without implementing the AdActivity. " +
                        "You must implement Batch AdActivity to display ads.");
                OfferDispatcher.getInstance().runOrSave(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onNoAdDisplayed();
                        }
                    }
                });
                return false;
            }

            // started carries the outcome out of the runnable and stays false unless
            // startActivity succeeded. The result is result && started, so it is false whenever
            // the dispatcher was not READY.
            final AtomicBoolean started = new AtomicBoolean(false);

            boolean result = OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewableImpression ad = adProvider.findAd(placement, true);
                        if (ad == null) {
                            started.set(false);
                            OfferDispatcher.getInstance().runOrSave(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onNoAdDisplayed();
                                    }
                                }
                            });
                            return;
                        }

                        // A listener is already registered for this module
                        if (displayListeners.containsKey(ad.getId())) {
                            started.set(false);
                            Logger.warning(false, "Batch.Ads.display : a runtime error ocurred during ad display, maybe you called Batch.Ads.display twice in a row?");
                            OfferDispatcher.getInstance().runOrSave(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onNoAdDisplayed();
                                    }
                                }
                            });
                            return;
                        }

                        Intent intent = new Intent(activity, AdActivity.class);
                        intent.putExtra("ba_ad", ad);
                        intent.putExtra("ba_placement", placement);

                        activity.startActivity(intent);

                        // Passing 0, 0 suppresses the transition animation when AdActivity opens.
                        activity.overridePendingTransition(0, 0);

                        started.set(true);

                        // A null listener is never stored, so without a listener the same ad is
                        // not blocked by the check above on a later call.
                        if (listener != null) {
                            displayListeners.put(ad.getId(), listener);
                        }
                    } catch (Exception e) {
                        Logger.error("Error while starting AdActivity for placement " + placement, e);
                        OfferDispatcher.getInstance().runOrSave(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onNoAdDisplayed();
                                }
                            }
                        });
                        started.set(false);
                    }
                }
            });

            if (!result) {
                Logger.warning(false, "Batch.Ads.display called when Batch is not started, you must call Batch.onStart before any other action");

                // When the dispatcher is not started, the listener is notified on the caller's UI
                // thread rather than through runOrSave.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onNoAdDisplayed();
                            }
                        }
                    });
                }
            }

            return (result && started.get());
        } finally {
            displaying.set(false);
        }
    }

    /**
     * Returns whether there is an ad available for the given placement.
     *
     * @param placement the placement identifier
     * @return true of false depending on whether the ad would be displayed if {@link Batch.Ads#display(Activity, String, AdDisplayListener) display} was called.
     */
    public boolean hasAdReadyForPlacement(final String placement) {
        if (placement == null) {
            throw new NullPointerException("Batch.Ads.hasAdReadyForPlacement called with null placement");
        }
        final AtomicBoolean ready = new AtomicBoolean(false);

        // ready stays false when the dispatcher is not READY or the integration checks fail.
        OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
            @Override
            public void run() {
                if (!canDisplayAds(OfferDispatcher.getInstance().getContext())) {
                    Logger.warning(false, "Batch.Ads.hasAdReadyForPlacement called while your Batch Ads integration is not complete, please check your logcat errors for more details.");
                    return;
                }

                ready.set(adProvider.findAd(placement, false) != null);
            }
        });

        return ready.get();
    }
}
