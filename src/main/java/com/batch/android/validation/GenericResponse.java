/*
 * Wraps a reply from the generic endpoint and adds nothing to what the parent constructor reads
 * from the JSON.
 */
package com.batch.android.validation;

import android.content.Context;

import com.batch.android.webservice.WebserviceEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic response without any specific content
 */
public class GenericResponse extends ApiResponse
{
    public GenericResponse( Context c, JSONObject response ) throws JSONException

    {
        super( c, WebserviceEndpoint.GENERIC, response );
    }
}
