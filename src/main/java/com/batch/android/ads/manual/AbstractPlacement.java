/*
 * Holds the shared state of a placement (the latest bundles, ads grouped by placement name and
 * module configurations) and the helpers subclasses use to change and report it. Subclasses fill
 * adsByPlacement and moduleConfigs, pick ads through findAd and describe their state as JSON built
 * from buildAdState and buildPlacementState. Every access to adsByPlacement here locks on the map
 * itself, and subclasses take the same lock. A stop flag lets subclasses drop further work.
 */
package com.batch.android.ads.manual;

import com.batch.android.cache.ImpressionDatabase;
import com.batch.android.cache.ResourceInfo;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.module.ModuleConfig;
import com.batch.android.module.ModuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all placement implementations
 */
public abstract class AbstractPlacement {

	/**
	 * Set only by stop and never reset, so a stopped placement stays stopped.
	 */
	private boolean stopped = false;

	protected List<String> bundles = new ArrayList<>();
	/**
	 * Keyed by placement name; the map object also serves as the lock guarding it and the
	 * moduleConfigs updates.
	 */
	protected Map<String, List<ViewableImpression>> adsByPlacement = new HashMap<>();
	protected Map<ModuleType, ModuleConfig> moduleConfigs = new HashMap<>();

	protected ImpressionDatabase dataSource;

	// ------------------------------------------>

	public AbstractPlacement(ImpressionDatabase dataSource) {
		// Rejects a null database up front instead of failing later on first use.
		if (dataSource == null) {
			throw new NullPointerException("dataSource==null");
		}
		this.dataSource = dataSource;
	}

	// ------------------------------------------>

	public abstract ViewableImpression findAd(String placement, boolean atomic);

	// ------------------------------------------>

	public abstract void onAdOpened(ViewableImpression ad, String placement);

	// ------------------------------------------>

	public abstract void onAdClosed(ViewableImpression ad, String placement);

	// ------------------------------------------>

	protected abstract JSONArray buildCurrentState();

	// ------------------------------------------>

	/**
	 * Called to build an AdState JSON Object
	 */
	protected JSONObject buildAdState(ViewableImpression impression, boolean isViewing) throws JSONException {
		JSONObject json = new JSONObject();
		// Produces {"viewableId": id, "locked": isViewing}; the auto-load subclass always passes
		// false.
		json.put("viewableId", impression.getViewableId());
		json.put("locked", isViewing);
		return json;
	}

	// ------------------------------------------>

	/**
	 * Called to build an PlacementState JSON Object
	 */
	protected JSONObject buildPlacementState(String placement, JSONArray ads) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("plt", placement);
		json.put("modules", ads);
		return json;
	}

	// ------------------------------------------>

	public void stop() {
		stopped = true;
	}

	// ------------------------------------------>

	protected boolean isStopped() {
		return stopped;
	}

	// ------------------------------------------>

	/**
	 * Remove matching ad/offer from the map
	 * @param ad remove
	 */
	protected void removeAd(ViewableImpression ad) {
		synchronized (adsByPlacement) {
			// Checks every placement, so an ad listed under several placements, or several times
			// in one list, is removed from each.
			for (List<ViewableImpression> ads : adsByPlacement.values()) {
				for (Iterator<ViewableImpression> iterator = ads.iterator(); iterator.hasNext(); ) {
					ViewableImpression v = iterator.next();
					if (ad.getViewableId().equals(v.getViewableId())) {
						// Removing through the iterator avoids the ConcurrentModificationException
						// a direct list removal would cause mid-loop.
						iterator.remove();
					}
				}
			}
		}
	}

	// ------------------------------------------>

	/**
	 * When a cached resource is available and ready to be used
	 * @param cachedResource resource
	 */
	protected void onResourceReady(final ResourceInfo cachedResource) {
		synchronized (adsByPlacement) {

			for (List<ViewableImpression> ads : adsByPlacement.values()) {
				for (ViewableImpression viewableImpression : ads) {
					// Marks each impression whose resource equals the given one, across all
					// placements; until this runs an impression stays not ready and findAd skips
					// it.
					if (viewableImpression.getResource().equals(cachedResource)) {
						viewableImpression.setReady(true);
					}
				}
			}

		}
	}

	// ------------------------------------------>

}
