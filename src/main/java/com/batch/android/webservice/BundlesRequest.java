/*
 * Serializes a bundle-test request on top of the base id and type: screen size, location status,
 * battery level, each bundle with whether it is installed, the placement, the auto flag, the
 * caller's state array and optional display counters. Device values are read from StateUtils when
 * toJson runs, not when the request is built.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.config.ConditionEvaluator;
import com.batch.android.config.ParamKeys;
import com.batch.android.config.StateUtils;
import com.batch.android.module.DisplayInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Define a request that sends the bundles to test along with the current state.
 */
public class BundlesRequest extends ApiRequest
{
	/**
	 * All bundles to test
	 */
	private List<String> bundles;
	
	/**
	 * Placement
	 */
	private String placement;
	
	/**
	 * 'Auto' flag
	 */
	private boolean auto;
	
	/**
	 * Current state
	 */
	private JSONArray state;
	
	/**
	 * Counters
	 */
	private DisplayInfo counters;
	
	/**
	 * Ctor.
	 * @param c activity context.
	 * @param bundles to test
	 */
	public BundlesRequest( Context c, List<String> bundles, String placement, JSONArray state, DisplayInfo counters, boolean auto  )
	{
		super( c, WebserviceEndpoint.BUNDLES );
		
		// Only bundles and state are required; placement and counters may be null.
		if( bundles == null ) {
			throw new NullPointerException( "bundlesToTest==null" );
		}
		if( state == null ) {
			throw new NullPointerException( "currentState==null" );
		}
		// The list and the state array are stored as given, so changes the caller makes to them
		// later show up in the JSON.
		this.bundles  = bundles;
		this.placement = placement;
		this.auto     = auto;
		this.state    = state;
		this.counters = counters;
	}
	
	//===============================================================
	// JSON
	//===============================================================
	
	@Override
	@SneakyThrows
	public JSONObject toJson()
	{
		JSONObject data = super.toJson();
		
		data.put( ParamKeys.SCREEN_WIDTH.key, StateUtils.getScreenWidth( getContext() ) );
		data.put( ParamKeys.SCREEN_HEIGHT.key, StateUtils.getScreenHeight( getContext() ) );
		
		int locationStatus = StateUtils.getLocationStatus( getContext() );
		// Status 0 leaves the key out; 2 is sent as "L" and any other non-zero value as "P".
		if( locationStatus != 0 ) {
			data.put( ParamKeys.LOCATION_STATUS.key, locationStatus == 2 ? "L" : "P" );
		}
		
		// Battery
		Float batteryLevel = StateUtils.getBatteryLevel( getContext() );
		// A missing battery level is sent as 0.0 rather than dropping the key.
		data.put( ParamKeys.BATTERY_LEVEL.key, batteryLevel != null ? batteryLevel.floatValue() : 0.0 );
		
		// Bundles
		if( !bundles.isEmpty() ) {
			JSONArray bundlesTab = new JSONArray();
			for( String b : bundles ) {
				JSONObject bdata = new JSONObject();
				bdata.put( "b", b );
				bdata.put( "i", ConditionEvaluator.isAppInstalled( b, getContext() ) );
				bundlesTab.put( bdata );
			}
			data.put( "bundles", bundlesTab );
		}
		
		// JSONObject.NULL keeps the "plt" key present with a JSON null, whereas putting a Java
		// null would remove the key.
		data.put( "plt", placement != null ? placement : JSONObject.NULL );
		data.put( "auto", auto );
		data.put( "state", state );
		
		if( this.counters != null ) {
			JSONObject json = new JSONObject();
			json.put( "daily", this.counters.getDailyCount());
			json.put( "total", this.counters.getGlobalCount() );
			data.put( "counters", json );
		}
		
		return data;
	}
	
}
