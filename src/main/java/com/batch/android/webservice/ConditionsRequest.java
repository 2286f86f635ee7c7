package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.config.Condition;

import java.util.List;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Define a request to evaluate conditions
 */
public final class ConditionsRequest extends ApiRequest
{
	/**
	 * Conditions to evaluate
	 */
	private List<Condition> conditions;
	
	/**
	 * Ctor.
	 * @param c activity context.
	 * @param conditions conditions to evaluate.
	 */
	public ConditionsRequest( Context c, List<Condition> conditions )
	{
		super( c, WebserviceEndpoint.CONDITIONS );
		// The list is stored as given with no null check; it is first read when toJson iterates
		// it.
		this.conditions = conditions;
	}
	
	//===============================================================
	// JSON
	//===============================================================
	
	@Override
	@SneakyThrows
	public JSONObject toJson()
	{
		JSONObject data = super.toJson();
		// Each call re-evaluates the conditions, so two serializations can send different "v"
		// flags.
		data.put( "conds", conditionsToJson( conditions ) );
		return data;
	}

}
