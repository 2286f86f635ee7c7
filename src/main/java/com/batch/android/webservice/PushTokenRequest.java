/*
 * Serializes a push token request: the token under "tok" and a notification type value under
 * "nty". The type is read from the "push.notiftype" app config entry each time toJson runs.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.PushNotificationType;
import com.batch.android.config.AppConfig;
import com.batch.android.config.Logger;

import java.util.EnumSet;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Define a request to send a push token
 */
public class PushTokenRequest extends ApiRequest
{
	/**
	 * Push token
	 */
	private String pushToken;
	
	/**
	 * Ctor.
	 * @param c activity context.
	 * @param token the push token
	 */
	public PushTokenRequest( Context c, String token  )
	{
		super( c, WebserviceEndpoint.PUSH_TOKEN );
		
		// The token is required, so a null one fails at construction rather than during
		// serialization.
		if( token ==  null ) {
			throw new NullPointerException( "pushtoken==null" );
		}
		this.pushToken = token;
	}
	
	/**
	 * Returns the configured entry parsed as an int, so "3" gives 3. When the entry is absent, or
	 * reading or parsing it fails (for example "abc" throws NumberFormatException, which is
	 * logged), it falls back to the value for the full set of PushNotificationType constants.
	 */
	private int getNotificationType() {
		int notificationType;
		try {
			String configured = AppConfig.getInstance( this.getContext() ).get( "push.notiftype" );
			if ( configured == null ) {
				// Not defined, send ALL
				notificationType = PushNotificationType.toValue( EnumSet.allOf( PushNotificationType.class ) );
			} else {
				notificationType = Integer.parseInt( configured );
			}
		}
		catch ( Exception ex ) {
			Logger.error( "Error while computing notif type", ex );
			notificationType =  PushNotificationType.toValue( EnumSet.allOf( PushNotificationType.class ) );
		}
		return notificationType;
	}
	
	//===============================================================
	// JSON
	//===============================================================
		
	@Override
	@SneakyThrows
	public JSONObject toJson()
	{
		JSONObject data = super.toJson();

		data.put( "tok", this.pushToken );
		data.put( "nty", getNotificationType() );
		
		return data;
	}
	
}
