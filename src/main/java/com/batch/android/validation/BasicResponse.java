package com.batch.android.validation;

import android.content.Context;

import com.batch.android.webservice.WebserviceEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response with only the base parsing, tied to the BASIC endpoint. Not final, so it can be
 * extended.
 */
public class BasicResponse extends ApiResponse
{

    /**
     * Basic response
     * @param c Context
     * @param response Response
     * @throws JSONException exception
     */
    public BasicResponse( Context c, JSONObject response ) throws JSONException
    {
        super( c, WebserviceEndpoint.BASIC, response );
    }

}
