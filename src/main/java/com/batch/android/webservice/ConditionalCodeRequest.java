/*
 * Serializes a code request for the CONDITIONAL_CODE endpoint whose payload carries the code, the
 * extension flag and a list of conditions evaluated on the device. The constructor throws
 * NullPointerException if either the list or the code is null.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.config.Condition;

import java.util.List;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * API call that sends a code.
 */
public final class ConditionalCodeRequest extends ApiRequest
{
	/**
	 * Conditions to evaluate
	 */
	private List<Condition> conditions;
	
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
	 */
	public ConditionalCodeRequest( Context c, List<Condition> conditions, String code, boolean e )
	{
		super( c, WebserviceEndpoint.CONDITIONAL_CODE );
		
		if( conditions == null )  {
			throw new NullPointerException( "conditions==null" );
		}
		if( code == null )  {
			throw new NullPointerException( "code==null" );
		}
		this.conditions = conditions;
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
		JSONObject data = super.toJson();
		
		data.put( "code", this.code );
		data.put( "ext", this.ext );
		// Conditions are evaluated here, through the base helper, so "conds" reflects the device
		// state at the moment toJson runs.
		data.put( "conds", conditionsToJson( conditions ) );
		
		return data;
	}

}
