/*
 * Keeps the auto-load ad set in step with the server: each request sends the known bundles and the
 * current per-placement state, and each successful response replaces the ads, module
 * configurations and bundles. Resources named in the response are marked ready at once when the
 * cache is current, or downloaded with this object as listener and marked ready on completion.
 * findAd hands out the first ready, displayable ad for a placement, and opening or closing an ad
 * triggers a new request unless stop was called. Response handling, resource readiness and the
 * open and close requests run only when the dispatcher is READY.
 */
package com.batch.android.ads.manual;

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

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Placement implementation for auto-loading placements
 */
public final class AutoLoadPlacement extends AbstractPlacement implements AdLoadListener {

	/**
	 * Auto Loading Placement
	 * @param dataSource data source
	 */
	public AutoLoadPlacement(ImpressionDatabase dataSource) {
		super(dataSource);
		// The first request is sent during construction, with a null placement, no bundles
		// and an empty state.
		requestPlacement(null);
	}

	// ------------------------------------------>

	/**
	 * Request placement
	 * @param placement placement
	 */
	private void requestPlacement(final String placement) {
		// Sends the known bundles and current state. placement is the placement just
		// opened or closed, and null on the initial load.
		ResourceManager.requestPlacements(
			OfferDispatcher.getInstance(),
			bundles,
			placement,
			buildCurrentState(),
			dataSource.getDisplayInfo(ModuleType.AUTO_LOAD),
			true,
			new PlacementCallback() {
				@Override
				public void onFailure(FailReason reason) {
					Logger.error("Error on PlacementWebservice, reason : " + reason);
				}

				@Override
				public void onSuccess(final PlacementResponse response) {

					OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
						@Override
						public void run() {

							synchronized (adsByPlacement) {
								// Clearing then copying both maps inside one lock means findAd and
								// buildCurrentState see either the old set or the new one, never a
								// mix; placements absent from the response lose their ads.
								adsByPlacement.clear();
								adsByPlacement.putAll(response.adsByPlacement);

								moduleConfigs.clear();
								moduleConfigs.putAll(response.moduleConfigs);
							}

							// Update new bundles
							bundles = response.bundles;

							// Clear the cache
							AdCacheManager.clearUnusedResources(OfferDispatcher.getInstance().getContext(), response.usedResources);

							// Download new resources
							for (ResourceInfo r : response.resources) {
								// An up-to-date cached file makes its ads ready immediately;
								// otherwise onResourceDownloaded marks them ready later, and until
								// then findAd passes over them.
								if (AdCacheManager.isResourceUpToDate(OfferDispatcher.getInstance().getContext(), r)) {
									onResourceReady(r);
								} else {
									ResourceManager.downloadResource(OfferDispatcher.getInstance(), r, AutoLoadPlacement.this);
								}
							}

						}
					});
				}
			}
		);
	}

	// ------------------------------------------>
	// AbstractPlacement
	// ------------------------------------------>

	@Override
	public ViewableImpression findAd(final String placement, final boolean atomic) {

		// Holds the result picked inside the state callback, since the anonymous class cannot
		// assign a local variable of this method.
		final AtomicReference<ViewableImpression> ad = new AtomicReference<>();

		// Find the first ready ad matching the conditions
		OfferDispatcher.getInstance().withState(new StateCallback() {
			@Override
			public void onState(DispatchState state) {
				if (state != DispatchState.OFF) {
					// Under the lock that the response and removeAd take, inside the read lock as
					// they are, so the search and the removal see one set of ads and no two
					// callers take the same ad.
					synchronized (adsByPlacement) {
						ModuleConfig autoLoadConfiguration = moduleConfigs.get(ModuleType.AUTO_LOAD);
						// With no auto-load configuration there is no module-level condition to
						// check, so the search proceeds; with one whose conditions fail, no ad of
						// the placement is returned.
						if (autoLoadConfiguration == null || ConditionMatcher.getInstance().isConditionMet(OfferDispatcher.getInstance().getContext(), dataSource, ModuleType.AUTO_LOAD, autoLoadConfiguration)) {
							List<ViewableImpression> ads = adsByPlacement.get(placement);

							if (ads != null) {
								// Takes the first candidate in list order that is both displayable
								// and ready; for [a (not ready), b (ready, displayable), c] the
								// result is b.
								for (ViewableImpression candidate : ads) {
									if (ConditionMatcher.getInstance().isModuleDisplayable(OfferDispatcher.getInstance().getContext(), dataSource, candidate, placement) && candidate.isReady()) {
										ad.set(candidate);
										break;
									}
								}
							} else {
								Logger.debug("No ads are available for this placement : " + placement);
							}
						} else {
							Logger.debug("Module type is not matching the conditions");
						}

						// With atomic set, the chosen ad leaves every placement list before the
						// lock is released, so a later call cannot return it again; without it the
						// ad stays available.
						if (ad.get() != null && atomic) {
							removeAd(ad.get());
						}
					}

				} else {
					Logger.debug("Find best ad for placement called in state OFF");
				}
			}
		});

		if (ad.get() == null) {
			Logger.debug("No ads matching conditions available for this placement : " + placement);
		}

		return ad.get();
	}

	// ------------------------------------------>

	@Override
	public void onAdOpened(final ViewableImpression ad, final String placement) {
		OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
			@Override
			public void run() {

				if (!isStopped()) {
					// Each open refreshes the state from the server, naming this placement; once
					// stopped no request is sent.
					requestPlacement(placement);
				}

			}
		});
	}

	// ------------------------------------------>

	@Override
	public void onAdClosed(final ViewableImpression ad, final String placement) {
		OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
			@Override
			public void run() {

				if (!isStopped()) {
					// Closing likewise asks for a fresh placement response unless stopped.
					requestPlacement(placement);
				}

			}
		});
	}

	// ------------------------------------------>

	@Override
	protected JSONArray buildCurrentState() {

		JSONArray json = new JSONArray();

		try {
			synchronized (adsByPlacement) {
				for (String p : adsByPlacement.keySet()) {
					JSONArray ads = new JSONArray();

					// A null list still yields the placement with an empty modules array. Example:
					// {"home": [a, b]} gives
					// [{"plt":"home","modules":[{"viewableId":a,"locked":false},{"viewableId":b,"locked":false}]}].
					if (adsByPlacement.get(p) != null) {
						for (final ViewableImpression impression : adsByPlacement.get(p)) {
							ads.put(buildAdState(impression, false));
						}
					}

					json.put(buildPlacementState(p, ads));
				}
			}
		} catch (Exception e) {
			// On a JSON error the array built so far is returned, holding only the placements
			// completed before the failure.
			Logger.error("Error while building current state of auto load module", e);
		}

		return json;
	}

	// ------------------------------------------>
	// Listeners
	// ------------------------------------------>

	@Override
	public void onResourceDownloaded(final ResourceInfo resource) {
		Logger.debug("Ressource downloaded : " + resource.getUrl());
		OfferDispatcher.getInstance().runIfState(DispatchState.READY, new Runnable() {
			@Override
			public void run() {
				onResourceReady(resource);
			}
		});
	}

	// ------------------------------------------>

	@Override
	public void onResourceFailed(ResourceInfo cachedResource, FailReason reason) {
		// The failure is only logged; the ads using this resource stay not ready, so findAd does
		// not return them.
		Logger.debug("Ressource download fail : " + cachedResource.getUrl());
	}

	// ------------------------------------------>

}
