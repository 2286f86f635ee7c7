/*
 * A shared, lazily created matcher that decides whether a module may be shown and records each
 * display. It checks stored display counts and installed apps against a ModuleConfig.
 * isModuleDisplayable reads the per-module record keyed by moment id, and isConditionMet reads the
 * per-type record; both pass that record to checkConditions. Every database read and write goes
 * through a helper that logs and swallows exceptions. A failed read therefore falls back to a
 * freshly built DisplayInfo, and a failed write never reaches the caller.
 */
package com.batch.android.module;

import android.content.Context;

import com.batch.android.cache.ImpressionDatabase;
import com.batch.android.config.ConditionEvaluator;
import com.batch.android.config.Logger;

public class ConditionMatcher
{
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static ConditionMatcher instance;
    
    /**
     * Private so that getInstance is the only way to obtain a matcher.
     */
    private ConditionMatcher()
    {
    }
    
    /**
     * Any exception from the database is logged and becomes null, which every caller treats as no
     * stored record and replaces with a new DisplayInfo.
     */
    private DisplayInfo fetchDisplayInfo( ImpressionDatabase db, ModuleType type )
    {
        try
        {
            return db.getDisplayInfo( type );
        }
        catch ( Exception ex )
        {
            Logger.error( "Error while getting UI infos for module type " + type, ex );
        }
        return null;
    }
    
    /**
     * Callers pass the module's moment id here, so modules sharing a moment id share one record.
     */
    private DisplayInfo fetchUiDisplayInfo( ImpressionDatabase db, String id )
    {
        try
        {
            return db.getUiDisplayInfo( id );
        }
        catch ( Exception ex )
        {
            Logger.error( "Error while getting UI infos for module id " + id, ex );
        }
        return null;
    }
    
    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized ConditionMatcher getInstance()
    {
        if ( instance == null )
        {
            instance = new ConditionMatcher();
        }
        
        return instance;
    }
    
    private void persistDisplayInfo( ImpressionDatabase db, ModuleType type, DisplayInfo infos )
    {
        try
        {
            db.saveDisplayInfo( type, infos );
        }
        catch ( Exception ex )
        {
            Logger.error( "Error while persisting infos for module type " + type, ex );
        }
    }
    
    /**
     * Rules are tried in order (total limit, daily limit, required apps, excluded apps), and the
     * first failing one returns false. Limits use >=, so with a display limit of 3 a global count
     * of 3 refuses the module while 2 passes. Both rules and info must be non-null, because their
     * methods are called without checks.
     */
    private boolean checkConditions( Context context, ModuleConfig rules, DisplayInfo info )
    {
        // Check display limit
        if ( rules.hasDisplayLimit() )
        {
            
            if ( info.getGlobalCount() >= rules.getDisplayLimit() )
            {
                return false;
            }
        }
        
        // Check daily display limit
        if ( rules.hasDailyDisplayLimit() )
        {
            
            if ( info.getDailyCount() >= rules.getDailyDisplayLimit() )
            {
                return false;
            }
        }
        
        // Every required app must be installed
        if ( rules.hasRequiredApps() )
        {
            // A single missing required app is enough to refuse.
            for ( String id : rules.getRequiredApps() )
            {
                if ( !ConditionEvaluator.isAppInstalled( id, context ) )
                {
                    return false;
                }
            }
        }
        
        // No excluded app may be installed
        if ( rules.hasExcludedApps() )
        {
            // A single installed excluded app is enough to refuse.
            for ( String id : rules.getExcludedApps() )
            {
                if ( ConditionEvaluator.isAppInstalled( id, context ) )
                {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    private void persistUiDisplayInfo( ImpressionDatabase db, Module module, DisplayInfo infos )
    {
        try
        {
            db.saveUiDisplayInfo( module, infos );
        }
        catch ( Exception ex )
        {
            Logger.error( "Error while persisting ui infos for module " + module.getId(), ex );
        }
    }
    
    /**
     * Records one display on two counters: the per-module record keyed by moment id, and the record
     * of the mode (AUTO_LOAD or ADS) whose rules are read for it. Each starts fresh when no stored
     * record exists, and each write fails independently.
     */
    public void refreshModule( ImpressionDatabase db, Module module, ModuleType modeType )
    {
        DisplayInfo uiInfos = fetchUiDisplayInfo( db, module.getMomentId() );
        if ( uiInfos == null )
        {
            uiInfos = new DisplayInfo( module );
        }
        
        // The type record below is still updated when this save fails, because each persist helper
        // catches its own errors.
        uiInfos.update();
        persistUiDisplayInfo( db, module, uiInfos );
        
        DisplayInfo infos = fetchDisplayInfo( db, modeType );
        if ( infos == null )
        {
            infos = new DisplayInfo( modeType );
        }
        
        infos.update();
        persistDisplayInfo( db, modeType, infos );
    }
    
    public boolean isModuleDisplayable( Context context, ImpressionDatabase db, Module module,
        String placement )
    {
        DisplayInfo uiInfos = fetchUiDisplayInfo( db, module.getMomentId() );
        if ( uiInfos == null )
        {
            uiInfos = new DisplayInfo( module );
        }
        
        // Rules are looked up per placement, so one module can be displayable in one placement and
        // not in another.
        ModuleConfig rules = module.getConfig( placement );
        // With no config for this placement there are no conditions, so the module counts as
        // displayable.
        if ( rules == null )
        {
            return true;
        }
        return checkConditions( context, rules, uiInfos );
    }
    
    /**
     * Unlike isModuleDisplayable, this method has no null check on rules, so callers must pass a
     * config.
     */
    public boolean isConditionMet( Context context, ImpressionDatabase db, ModuleType moduleType,
        ModuleConfig rules )
    {
        DisplayInfo infos = fetchDisplayInfo( db, moduleType );
        if ( infos == null )
        {
            infos = new DisplayInfo( moduleType );
        }
        
        return checkConditions( context, rules, infos );
    }
}
