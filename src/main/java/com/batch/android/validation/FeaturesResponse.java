package com.batch.android.validation;

import android.content.Context;

import com.batch.android.Feature;
import com.batch.android.Resource;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response holding features and resources
 */
public final class FeaturesResponse extends ApiResponse
{
    private List<Feature> features = new ArrayList<Feature>();

    private List<Resource> resources = new ArrayList<Resource>();

    /**
     * Creates a {@link FeaturesResponse} by parsing a JSON response
     * @param c The application context
     * @param response JSON response to process
     * @throws JSONException JSON exception
     */
    public FeaturesResponse( Context c, JSONObject response ) throws JSONException
    {
        super( c, WebserviceEndpoint.FEATURES, response );
        parseFeaturesAndResources( response );
    }

    private void parseFeaturesAndResources( JSONObject response ) throws JSONException
    {
        // Both keys are optional and give empty lists when absent or null. Unlike ModulesResponse,
        // a malformed array throws out of the constructor.
        if ( response.has( "feat" ) && !response.isNull( "feat" ) )
        {
            this.features.addAll( featuresFromJson( response.getJSONArray( "feat" ) ) );
        }

        if ( response.has( "res" ) && !response.isNull( "res" ) )
        {
            this.resources.addAll( resourcesFromJson( response.getJSONArray( "res" ) ) );
        }

    }

    public List<Feature> getFeatures()
    {
        return features;
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<Resource> getResources()
    {
        return resources;
    }

}
