/*
 * Loads ads for app placements on request and reports each outcome to a listener. A single-thread
 * executor first runs a placement webservice refresh, then handles each loadAdForPlacement call in
 * submission order through processRequest. That method answers from an ad already stored for the
 * placement, then from a displayable candidate in adsByPlacement (downloading its resource if it
 * is not ready), and only then asks the webservice again. Webservice responses replace
 * adsByPlacement, moduleConfigs and bundles, prune the ad cache and mark fresh resources ready.
 * Announced ads wait in loadedAdByPlacement until findAd takes them, and buildCurrentState reports
 * both maps back to the webservice.
 */
package com.batch.android.ads.manual;

import com.batch.android.BatchAdsError;
import com.batch.android.BatchAdsListener;
import com.batch.android.FailReason;
import com.batch.android.ResourceManager;
import com.batch.android.cache.AdCacheManager;
import com.batch.android.cache.ImpressionDatabase;
import com.batch.android.cache.ResourceInfo;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.config.Logger;
import com.batch.android.dispatch.DispatchState;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.dispatch.StateCallback;
import com.batch.android.module.ConditionMatcher;
import com.batch.android.module.ModuleConfig;
import com.batch.android.module.ModuleType;
import com.batch.android.webservice.placement.AdLoadListener;
import com.batch.android.webservice.placement.PlacementCallback;
import com.batch.android.webservice.placement.PlacementResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Loads ads on demand, one placement request at a time, and keeps at most one ready ad per
 * placement in loadedAdByPlacement, separate from the candidate lists in adsByPlacement.
 */
public class ManualAdLoader extends AbstractPlacement {
    /**
     * Single worker thread, so the initial refresh and every load request run one after another in
     * the order they were submitted, never in parallel.
     */
    private ExecutorService executor;

    /**
     * Holds the ad already announced to a listener for each placement; findAd reads or removes
     * from here, never from adsByPlacement.
     */
    private Map<String,ViewableImpression> loadedAdByPlacement;

    /**
     * Pairs a placement with the listener that asked for it, so every later callback reports to
     * the requesting listener with the requested placement name.
     */
    static class LoadRequest {
        public String placement;
        public BatchAdsListener listener;

        public LoadRequest(String placement, BatchAdsListener listener) {
            this.placement = placement;
            this.listener = listener;
        }
    }

    /**
     * Manual loader
     * @param db
     */
    public ManualAdLoader(final ImpressionDatabase db) {
        super(db);
        // Synchronized: the loader thread stores ads while app code takes them through findAd.
        loadedAdByPlacement = Collections.synchronizedMap(new HashMap<>());
        // Created before the first task is queued; stop() shuts it down, after which
        // loadAdForPlacement can no longer submit work.
        executor = Executors.newSingleThreadExecutor();

        // Add a first task, to perform the first update
        executor.execute(new Runnable() {
            // Queued first, so this refresh finishes before any load request submitted later
            // starts on the same thread.
            public void run() {
                // Build the placement webservice task, and run it.
                ResourceManager.createPlacementTask(
                        OfferDispatcher.getInstance(),
                        bundles,
                        null,
                        dataSource.getDisplayInfo(ModuleType.ADS),
                        buildCurrentState(),
                        false,
                        new PlacementCallback() {

                            @Override
                            public void onSuccess(PlacementResponse response) {
                                // The response is applied only through runIfState with READY; no
                                // listener waits on this initial refresh, so a failure is only
                                // logged.
                                OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
                                    @Override
                                    public void run() {
                                        applyWebserviceResponse(response);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(FailReason reason) {
                                Logger.error("Error on PlacementWebservice, reason : " + reason);
                            }
                        }
                ).run();
            }
        });
    }

    /**
     * Looks for an ad matching the conditions for the given placement, using "withState".
     * @param placement to find an ad for.
     * @return a viewable impression or null regarding conditions & availability
     */
    private ViewableImpression findAdForPlacement(final String placement) {
        // Holds the ad chosen inside the state callback so it can be returned after withState;
        // only a value set by the time withState returns is seen.
        final AtomicReference<ViewableImpression> ad = new AtomicReference<>();

        OfferDispatcher.getInstance().withState(new StateCallback() {

            @Override
            public void onState(DispatchState state) {
                if (state == DispatchState.OFF) {
                    Logger.info("Find best ad for placement called in state OFF");
                } else {
                    // Check if module conditions are valid (if there's any)
                    ModuleConfig adsModuleConfig = moduleConfigs.get(ModuleType.ADS);

                    // A missing ADS module config counts as no condition, so candidates are still
                    // searched; a present config that fails the check blocks every placement.
                    if (adsModuleConfig != null && !ConditionMatcher.getInstance().isConditionMet(
                            OfferDispatcher.getInstance().getContext(),
                            dataSource,
                            ModuleType.ADS,
                            adsModuleConfig
                    )) {
                        Logger.info("Module type is not matching the conditions");
                    } else {
                        // Find the list of ads for the given placement
                        List<ViewableImpression> list = adsByPlacement.get(placement);

                        if (list != null) {
                            // Iterate the ads
                            for (final ViewableImpression imp : list) {
                                // Check the validity of the ad
                                if (ConditionMatcher.getInstance().isModuleDisplayable(OfferDispatcher.getInstance().getContext(), dataSource, imp, placement)) {
                                    // We found an ad that is valid!
                                    ad.set(imp);
                                    // Returns from onState only, stopping at the first displayable
                                    // ad, so list order decides which candidate wins.
                                    return;
                                }
                            }
                        } else {
                            Logger.info("No ads are available for this placement : " + placement);
                        }
                    }
                }
            }
        });

        // Also logged after the OFF and failed-condition branches, since they leave the reference
        // empty too.
        if(ad.get() == null) {
            Logger.info("No ads matching conditions available for this placement : " + placement);
        }

        return ad.get();
    }

    /**
     * The check runs when the queued runnable executes rather than when it is queued, so a loader
     * stopped in between drops the callback with a warning.
     */
    private void notifySuccess(final ViewableImpression ad, final LoadRequest request) {
        OfferDispatcher.getInstance().runOrSave(new Runnable()
        {
            @Override
            public void run()
            {
                if (isStopped()) {
                    Logger.warning("ManualAdLoader success callback reached while finished");
                } else {
                    request.listener.onAdAvailableForPlacement(request.placement);
                }
            }
        });
    }

    /**
     * Same deferred check as notifySuccess: a stopped loader logs instead of calling
     * onFailToLoadAdForPlacement.
     */
    private void notifyFailure(final LoadRequest request, final BatchAdsError error) {
        OfferDispatcher.getInstance().runOrSave(new Runnable()
        {
            @Override
            public void run()
            {
                if (isStopped()) {
                    Logger.warning("ManualAdLoader failure callback reached while finished");
                } else {
                    request.listener.onFailToLoadAdForPlacement(request.placement, error);
                }
            }
        });
    }

    /**
     * run is called directly, so the download task is started on the loader thread instead of
     * being handed to another executor.
     */
    private void prepareAd(final LoadRequest request, final ViewableImpression ad) {
        ResourceManager.createDownloadTask(OfferDispatcher.getInstance(), ad.getResource(), new AdLoadListener() {

            @Override
            public void onResourceFailed(ResourceInfo info, FailReason reason) {
                // Only NETWORK_ERROR keeps its meaning; every other reason is reported to the
                // listener as UNEXPECTED_ERROR.
                notifyFailure(request, (reason == FailReason.NETWORK_ERROR ? BatchAdsError.NETWORK_ERROR: BatchAdsError.UNEXPECTED_ERROR));
            }

            @Override
            public void onResourceDownloaded(ResourceInfo info) {
                // The ad is stored before the listener is notified, so a findAd call made from the
                // success callback already finds it.
                onResourceReady(info);
                storeAd(request.placement, ad);
                notifySuccess(ad, request);
            }
        }).run();
    }

    /**
     * Always runs on the executor thread, so two requests never interleave their checks and
     * stores.
     */
    private void processRequest(final LoadRequest request) {
        if (this.isStopped()) {
            Logger.warning("Abording query for placement " + request.placement + ". AdLoader finished");
            // Returns without notifying the listener, which therefore gets no callback for a
            // request processed after the loader stopped.
            return;
        }

        // Check placement validity
        if (request.placement.length() == 0 ||
            request.placement.length() > 200
                ) {
            // Accepted names are 1 to 200 characters long; for example a 201-character name fails
            // with UNKNOWN_PLACEMENT before any map or webservice lookup.
            notifyFailure(request, BatchAdsError.UNKNOWN_PLACEMENT);
            return;
        }

        // Check 1 : do we have loaded an ad for this placement yet
        ViewableImpression ad = loadedAdByPlacement.get(request.placement);
        if (ad != null) {
            // An ad announced earlier but not yet taken through findAd satisfies the request
            // again, without a condition check or download.
            notifySuccess(ad, request);
            return;
        }

        // Check 2: is there a known ad matching the conditions for this placement
        ad = findAdForPlacement(request.placement);
        if (ad != null) {
            // A ready ad is stored and announced at once; otherwise its resource must be
            // downloaded first, and the listener hears back from prepareAd.
            if (ad.isReady()) {
                storeAd(request.placement, ad);
                notifySuccess(ad, request);
            } else {
                prepareAd(request, ad);
            }

            return;
        }

        // Last resort, refresh placements from the ws
        ResourceManager.createPlacementTask(
                OfferDispatcher.getInstance(),
                bundles,
                request.placement,
                dataSource.getDisplayInfo(ModuleType.ADS),
                buildCurrentState(),
                false,
                new PlacementCallback() {

                    @Override
                    public void onSuccess(PlacementResponse placementResponse) {
                        OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
                            @Override
                            public void run() {
                                applyWebserviceResponse(placementResponse);

                                // A response without the placement key means the server does not
                                // know it (UNKNOWN_PLACEMENT); a known key with no displayable
                                // candidate gives NO_AD_AVAILABLE.
                                if (!adsByPlacement.containsKey(request.placement)) {
                                    notifyFailure(request, BatchAdsError.UNKNOWN_PLACEMENT);
                                } else {
                                    ViewableImpression ad = findAdForPlacement(request.placement);
                                    if (ad != null) {
                                        if (ad.isReady()) {
                                            storeAd(request.placement, ad);
                                            notifySuccess(ad, request);
                                        } else {
                                            prepareAd(request, ad);
                                        }
                                    } else {
                                        notifyFailure(request, BatchAdsError.NO_AD_AVAILABLE);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(FailReason failReason) {
                        // Same mapping as a failed download: NETWORK_ERROR stays, any other reason
                        // becomes UNEXPECTED_ERROR.
                        notifyFailure(request, (failReason == FailReason.NETWORK_ERROR ? BatchAdsError.NETWORK_ERROR: BatchAdsError.UNEXPECTED_ERROR));
                        Logger.error("Error on PlacementWebservice, reason : " + failReason);
                    }
                }).run();
    }

    /**
     * Replaces rather than merges, so placements absent from the response lose all their
     * candidates, while ads already in loadedAdByPlacement stay.
     */
    private void applyWebserviceResponse(final PlacementResponse ws) {
        // Both maps change inside one lock on adsByPlacement, so code that also locks on it never
        // sees new ads with the old module configs.
        synchronized (adsByPlacement) {
            adsByPlacement.clear();
            adsByPlacement.putAll(ws.adsByPlacement);

            moduleConfigs.clear();
            moduleConfigs.putAll(ws.moduleConfigs);
        }

        this.bundles = ws.bundles;

        // Delete cached resources that are neither used by the response nor by a stored ad
        List<ViewableImpression> keptResources = new ArrayList<>(ws.usedResources);
        // Stored ads are kept even when the response no longer lists them, so an ad a listener was
        // told about keeps its cached resource.
        keptResources.addAll(loadedAdByPlacement.values());

        AdCacheManager.clearUnusedResources(OfferDispatcher.getInstance().getContext(), keptResources);

        // Notify the resources that are already up to date in the cache
        for (final ResourceInfo res : ws.resources) {
            if (AdCacheManager.isResourceUpToDate(OfferDispatcher.getInstance().getContext(), res)) {
                onResourceReady(res);
            }
        }
    }

    /**
     * Calls removeAd on the ad before putting it in loadedAdByPlacement; the put replaces any ad
     * stored earlier for the same placement.
     */
    private void storeAd(String placement, ViewableImpression ad) {
        removeAd(ad);
        loadedAdByPlacement.put(placement, ad);
    }

    @Override
    public void onAdClosed(ViewableImpression ad, String placement) {
    }

    @Override
    public void onAdOpened(ViewableImpression ad, String placement) {

    }

    /**
     * Find an ad for a placement
     * @param placement for which we want an ad
     * @param remove false if we want to peak, true if we want to take and "remove" the ad
     * @return an ad or null
     */
    @Override
    public ViewableImpression findAd(String placement, boolean remove) {
        // Peeking leaves the ad stored, so the next request for the placement succeeds at once;
        // removing it forces the next request to find or fetch a new ad.
        return remove ? loadedAdByPlacement.remove(placement) : loadedAdByPlacement.get(placement);
    }

    @Override
    public void stop() {
        // After shutdown, new submissions are rejected, while tasks already queued still run and
        // return early once isStopped reports true.
        executor.shutdown();
        super.stop();
    }

    public void loadAdForPlacement(String placement, BatchAdsListener listener) {
        final LoadRequest request = new LoadRequest(placement, listener);

        try {
            executor.execute(new Runnable() {
                public void run() {
                    processRequest(request);
                }
            });
        } catch(RejectedExecutionException e) {
            Logger.warning("loadForPlacement called after ad loader finished");
        }
    }

    @Override
    protected JSONArray buildCurrentState() {
        // For example, adsByPlacement {home: [a, b]} with loaded {home: x, menu: y} gives home
        // with x flagged true then a and b flagged false, followed by menu with only y flagged
        // true.
        JSONArray currentState = new JSONArray();
        try {
            for (String placement : adsByPlacement.keySet()) {
                JSONArray adsArray = new JSONArray();
                // The loaded ad for a placement is written first and flagged true, ahead of its
                // candidates flagged false.
                if (loadedAdByPlacement.get(placement) != null) {
                    adsArray.put(buildAdState(loadedAdByPlacement.get(placement), true));
                }
                if (adsByPlacement.get(placement) != null) {
                    for (ViewableImpression imp: adsByPlacement.get(placement)) {
                        adsArray.put(buildAdState(imp, false));
                    }
                }
                currentState.put(buildPlacementState(placement, adsArray));
            }

            // Iterating the key set of a synchronized map needs a manual lock on that map,
            // otherwise a concurrent store from another thread could break the loop.
            synchronized (loadedAdByPlacement) {
                for (String placement : loadedAdByPlacement.keySet()) {
                    // Placements already written in the first loop are skipped, so each placement
                    // appears at most once in the result.
                    if (!adsByPlacement.containsKey(placement)) {
                        JSONArray adsArray = new JSONArray();
                        if (loadedAdByPlacement.get(placement) != null) {
                            adsArray.put(buildAdState(loadedAdByPlacement.get(placement), true));
                        }
                        currentState.put(buildPlacementState(placement, adsArray));
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop early, so the array built up to that point is returned
            // instead of failing the request that needs it.
            Logger.error("Error while building current state for manual loader", ex);
        }
        return currentState;
    }
}
