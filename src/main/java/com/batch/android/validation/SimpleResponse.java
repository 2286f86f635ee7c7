package com.batch.android.validation;

import android.content.Context;

import com.batch.android.webservice.WebserviceEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response without any specific content
 */
public class SimpleResponse extends ApiResponse
{
    /**
     * Creates a {@link SimpleResponse} by parsing a JSON response
     * @param c The application context
     * @param response JSON response to process
     * @throws JSONException JSON exception
     */
    public SimpleResponse( Context c, JSONObject response ) throws JSONException
    {
        // Only the base parsing runs. The class is not final, so subclasses can add fields.
        super( c, WebserviceEndpoint.SIMPLE, response );
    }

}
