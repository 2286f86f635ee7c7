/*
 * Turns a modules webservice reply into in-memory objects: modules with their downloadable
 * resources, placements that point at those modules, per-type display rules, and a list of bundle
 * names. After the parent constructor, three parsers run, and each catches every exception and
 * only logs it. A malformed section therefore leaves its collections empty or partly filled
 * instead of failing construction. Modules are indexed by id before placements are read, because
 * placements refer to modules only by id. The getters return the internal collections themselves,
 * so callers share them with this response.
 */
package com.batch.android.validation;

import android.content.Context;

import com.batch.android.cache.ResourceInfo;
import com.batch.android.cache.ViewableImpression;
import com.batch.android.config.Logger;
import com.batch.android.module.ModuleConfig;
import com.batch.android.module.ModuleType;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a modules api response
 */
public class ModulesResponse extends ApiResponse
{
    
    /**
     * Every module of a known type, in reply order; a module listed twice appears twice here.
     */
    private List<ViewableImpression> modules = new ArrayList<ViewableImpression>();
    
    /**
     * Placement name to the modules it shows, in the order listed for that placement; one module
     * object can sit in several placements.
     */
    private Map<String, List<ViewableImpression>> placementAds = new HashMap<String, List<ViewableImpression>>();
    
    /**
     * Holds one resource per kept module; whether equal resources collapse into one depends on
     * ResourceInfo equality.
     */
    private Set<ResourceInfo> resources = new HashSet<>();
    
    /**
     * Rules per module type; a later entry for the same type replaces an earlier one.
     */
    private Map<ModuleType, ModuleConfig> moduleRules = new HashMap<>();
    
    private List<String> bundles = new ArrayList<>();
    
    /**
     * Constructor
     * 
     * @param context Application context
     * @param response JSON response
     * @throws JSONException Exception while parsing the content
     */
    public ModulesResponse( Context context, JSONObject response ) throws JSONException
    {
        // Only the parent constructor can throw here, since each of the three parsers below
        // catches its own errors.
        super( context, WebserviceEndpoint.MODULES, response );
        
        // Because parsers fail independently, a broken modules section still lets rules and
        // bundles be read.
        parseModules( response );
        parseModuleRules( response );
        parseBundles( response );
    }
    
    private ResourceInfo createResource( String moduleId, JSONObject response ) throws JSONException
    {
        // The url and md5 keys are required; a missing one throws and ends parseModules, keeping
        // only what was parsed before it.
        return new ResourceInfo( moduleId, response.getString( "url" ), response.getString( "md5" ) );
    }
    
    private void parseBundles( JSONObject response )
    {
        try
        {
            // An absent or null bundles key leaves the list empty.
            if ( response.has( "bundles" ) && !response.isNull( "bundles" ) )
            {
                JSONArray jsonBundles = response.getJSONArray( "bundles" );
                // If reading an element throws, the names already added stay and the rest are
                // dropped.
                for ( int i = 0; i < jsonBundles.length(); i++ )
                {
                    bundles.add( jsonBundles.getString( i ) );
                }
            }
        }
        catch ( Exception e )
        {
            Logger.debug( "Error while parsing bundles to test", e );
        }
    }
    
    private void parseModules( JSONObject response )
    {
        try
        {
            // A missing modules or placements array throws, and the catch below turns that into a
            // log line.
            JSONArray jsonAds = response.getJSONArray( "modules" );
            
            // First, store all the ads in a map, to look them up by id
            Map<String, ViewableImpression> adsById = new HashMap<String, ViewableImpression>();
            for ( int i = 0; i < jsonAds.length(); i++ )
            {
                JSONObject adJson = jsonAds.getJSONObject( i );
                
                String moduleStringType = adJson.getString( "type" );
                // fromString gives null for an unrecognised type; such entries are skipped, so
                // placements naming their ids are later ignored too.
                ModuleType moduleType = ModuleType.fromString( moduleStringType );
                if ( moduleType == null )
                {
                    Logger.debug( "Got a module of unknown type : " + moduleStringType );
                }
                else
                {
                    ViewableImpression ad = createModule( adJson );
                    // With a duplicate id the later module wins in this lookup, while both stay in
                    // the modules list.
                    adsById.put( ad.getId(), ad );
                    modules.add( ad );
                    
                    // Create the resource
                    ResourceInfo resource = createResource( ad.getId(), adJson.getJSONObject( "resource" ) );
                    resources.add( resource );
                    // The same ResourceInfo object is stored in the set and attached to the
                    // module.
                    ad.setResource( resource );
                }
                
            }
            
            // Read only after all modules are indexed, so every id a placement names can already
            // be looked up.
            JSONArray jsonPlacements = response.getJSONArray( "placements" );
            for ( int i = 0; i < jsonPlacements.length(); i++ )
            {
                JSONObject placement = jsonPlacements.getJSONObject( i );
                
                String placementName = placement.getString( "placement" );
                
                List<ViewableImpression> placementAdList = new ArrayList<ViewableImpression>();
                // The list is registered before it is filled; a repeated placement name replaces
                // the earlier list.
                placementAds.put( placementName, placementAdList );
                
                JSONArray placementAdIds = placement.getJSONArray( "modules" );
                for ( int j = 0; j < placementAdIds.length(); j++ )
                {
                    JSONObject placementAd = placementAdIds.getJSONObject( j );
                    String adId = placementAd.getString( "id" );
                    
                    ViewableImpression ad = adsById.get( adId );
                    
                    // Ids absent from the lookup, whether of unknown type or never declared, are
                    // logged and skipped.
                    if ( ad == null )
                    {
                        Logger.debug( "Unable to retrieve ad for placement " + placementName + " with id " + adId
                                + ". Ignoring" );
                    }
                    else
                    {
                        if ( placementAd.has( "rules" ) && !placementAd.isNull( "rules" ) )
                        {
                            JSONObject jsonPlacementRules = placementAd.getJSONObject( "rules" );
                            ModuleConfig rules = parseRules( jsonPlacementRules );
                            // Rules are stored on the module under the placement name, so one
                            // module can carry different rules per placement.
                            ad.setPlacementRules( placementName, rules );
                        }
                        
                        placementAdList.add( ad );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            Logger.debug( "Error while parsing ads response", e );
        }
    }
    
    private void parseModuleRules( JSONObject response )
    {
        try
        {
            // An absent or null moduleRules key leaves the map empty.
            if ( response.has( "moduleRules" ) && !response.isNull( "moduleRules" ) )
            {
                JSONArray jsonModuleRules = response.getJSONArray( "moduleRules" );
                for ( int i = 0; i < jsonModuleRules.length(); i++ )
                {
                    JSONObject jsonRule = jsonModuleRules.getJSONObject( i );
                    ModuleType type = ModuleType.fromString( jsonRule.getString( "moduleType" ) );
                    
                    // The rules object is required; if it is missing, the throw stops the loop,
                    // and the entries already put stay.
                    JSONObject jsonRules = jsonRule.getJSONObject( "rules" );
                    
                    ModuleConfig rules = parseRules( jsonRules );
                    moduleRules.put( type, rules );
                }
            }
        }
        catch ( Exception e )
        {
            Logger.debug( "Error while parsing module type conditions", e );
        }
    }
    
    private ViewableImpression createModule( JSONObject adJSON ) throws JSONException
    {
        // All six keys are required, and campaignId is read as a long; any missing key throws to
        // the caller's catch.
        return new ViewableImpression( adJSON.getString( "id" ), adJSON.getString( "viewableId" ),
                adJSON.getLong( "campaignId" ), adJSON.getString( "template" ), adJSON.getString( "clickUrl" ),
                adJSON.getJSONObject( "content" ) );
    }
    
    private ModuleConfig parseRules( JSONObject json ) throws JSONException
    {
        if ( json == null )
        {
            return new ModuleConfig();
        }
        else
        {
            int lifetime = 0;
            // An absent or null lifetime or daily value falls back to 0.
            if ( json.has( "lifetime" ) && !json.isNull( "lifetime" ) )
            {
                lifetime = json.getInt( "lifetime" );
            }
            
            int daily = 0;
            if ( json.has( "daily" ) && !json.isNull( "daily" ) )
            {
                daily = json.getInt( "daily" );
            }
            
            List<String> installedBundles = null;
            // Each bundle list stays null when its key is absent, so an absent key can be told
            // apart from an empty array.
            if ( json.has( "installedBundles" ) && !json.isNull( "installedBundles" ) )
            {
                installedBundles = new ArrayList<String>();
                
                JSONArray bundlesJSON = json.getJSONArray( "installedBundles" );
                for ( int i = 0; i < bundlesJSON.length(); i++ )
                {
                    installedBundles.add( bundlesJSON.getString( i ) );
                }
            }
            
            List<String> notInstalledBundles = null;
            if ( json.has( "notInstalledBundles" ) && !json.isNull( "notInstalledBundles" ) )
            {
                notInstalledBundles = new ArrayList<String>();
                
                JSONArray bundlesJSON = json.getJSONArray( "notInstalledBundles" );
                for ( int i = 0; i < bundlesJSON.length(); i++ )
                {
                    notInstalledBundles.add( bundlesJSON.getString( i ) );
                }
            }
            
            return new ModuleConfig( lifetime, daily, installedBundles, notInstalledBundles );
        }
    }
    
    public Map<String, List<ViewableImpression>> getPlacements()
    {
        return placementAds;
    }
    
    public Set<ResourceInfo> getResources()
    {
        return resources;
    }
    
    public Map<ModuleType, ModuleConfig> getModuleRules()
    {
        return moduleRules;
    }
    
    public List<ViewableImpression> getModules()
    {
        return modules;
    }
    
    public List<String> getBundles()
    {
        return bundles;
    }
}
