/*
 * Serializes a batch of events for the EVENTS endpoint. Each event becomes an object with id,
 * local date, name, optional server date, parsed params, optional session and server timestamp,
 * and is placed in the "old" array when isCustom() is true, otherwise in "new", both under "evts".
 * The constructor copies the list, so later changes to the caller's list do not alter the payload.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.config.DateFormatter;
import com.batch.android.event.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Define a request to send events
 */
public class EventsRequest extends ApiRequest
{
	/**
	 * Event list to be sent
	 */
	private List<Event> events;
	
	/**
	 * Ctor.
	 * @param c activity context.
	 * @param events to be sent
	 */
	public EventsRequest( Context c, List<Event> events  )
	{
		super( c, WebserviceEndpoint.EVENTS );
		// An empty list is also rejected with NullPointerException, so every request carries at
		// least one event.
		if( events == null || events.isEmpty() ) {
			throw new NullPointerException( "Empty events" );
		}
		this.events = new ArrayList<Event>( events );
	}
	
	//===============================================================
	// JSON
	//===============================================================
	
	@Override
	@SneakyThrows
	public JSONObject toJson()
	{
		JSONObject data = super.toJson();
		
		// events array
		
		JSONObject eventRoot = new JSONObject();
		JSONArray  newEvents = new JSONArray();
		JSONArray  oldEvents = new JSONArray();
		
		for( Event  event : events ) {
			JSONObject eventData = new JSONObject();
			
			Calendar cal = Calendar.getInstance( event.getTimeZone() );
			cal.setTime( event.getTimestamp() );
			
			eventData.put( "id"  , event.getId() );
			eventData.put( "date", DateFormatter.format( cal.getTime() ) );
			eventData.put( "name", event.getName() );
			if( event.getServerDate() != null ) {
				eventData.put( "sDate", DateFormatter.format( event.getServerDate() ) );
			}
			
			String unsafeData = event.getData();
			// Params are held as a JSON string and parsed again here; a malformed string throws
			// JSONException, which @SneakyThrows lets escape toJson unchecked.
			Object safeData = unsafeData == null ? JSONObject.NULL : new JSONObject( unsafeData );
			eventData.put( "params"  , safeData );
			
			String session = event.getSessionId();
			if( session != null ) {
				eventData.put( "session", session );
			}
			
			if( event.isCustom() ) {
				oldEvents.put( eventData );
			}
			else {
				newEvents.put( eventData );
			}
			// The object has already been placed in its array, which holds that same object, so
			// "ts" still appears in the output.
			eventData.put( "ts", event.getServerTimestamp() );
		}
		
		if( newEvents.length() > 0 ) {
			// Arrays with no entries are left out, so "evts" may hold only one of the two keys.
			eventRoot.put( "new", newEvents );
		}
		if( oldEvents.length() > 0 ) {
			eventRoot.put( "old", oldEvents );
		}
		
		data.put( "evts", eventRoot );
		
		return data;
	}
	
}
