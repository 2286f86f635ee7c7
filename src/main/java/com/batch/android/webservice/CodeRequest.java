package com.batch.android.webservice;

import android.content.Context;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * API call that sends a code.
 */
public final class CodeRequest extends ApiRequest
{
	/**
	 * Code to send
	 */
	private String code;
	
	/**
	 * extension flag
	 */
	private boolean ext;
	
	/**
	 * Ctor.
	 * @param c activity context.
	 * @param code code to send.
	 */
	public CodeRequest( Context c, String code, boolean e )
	{
		super( c, WebserviceEndpoint.CODE );
		// A null code is rejected here, so every payload built by toJson carries a "code" value.
		if( code == null )  {
			throw new NullPointerException( "code==null" );
		}
		this.code = code;
		this.ext = e;
	}
	
	//===============================================================
	// JSON
	//===============================================================
	
	@Override
	@SneakyThrows
	public JSONObject toJson()
	{
		// Starts from the base payload, so "code" and "ext" sit next to "id" and "type" in one
		// object.
		JSONObject data = super.toJson();
		data.put( "code", this.code );
		data.put( "ext", this.ext );
		
		return data;
	}

}
