/*
 * Exposes what ModulesResponse's getters return as public final fields, read once at construction.
 * Placement providers can then use placements, per-type module rules, bundles, impressions and
 * resources without going through the response type.
 */
package com.batch.android.webservice.placement;

import com.batch.android.cache.ResourceInfo;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.module.ModuleConfig;
import com.batch.android.module.ModuleType;
import com.batch.android.validation.ModulesResponse;

import java.util.List;
import java.util.Map;

/**
 * A placement answer as the placement providers use it. bundles are the app bundles the
 * server wants tested in the next request.
 */
public final class PlacementResponse {
    /**
     * Impressions listed under each placement name.
     */
    public final Map<String, List<ViewableImpression>> adsByPlacement;

    public final Map<ModuleType, ModuleConfig> moduleConfigs;

    public final List<String> bundles;

    /**
     * Holds what getModules() returns.
     */
    public final List<ViewableImpression> usedResources;

    public final Iterable<ResourceInfo> resources;

    public PlacementResponse(ModulesResponse response) {
        adsByPlacement = response.getPlacements();
        moduleConfigs = response.getModuleRules();
        bundles = response.getBundles();
        usedResources = response.getModules();
        resources = response.getResources();
    }
}
