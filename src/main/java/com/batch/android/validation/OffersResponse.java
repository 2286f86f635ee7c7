package com.batch.android.validation;

import android.content.Context;

import com.batch.android.Offer;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response holding a list of offers
 */
public final class OffersResponse extends ApiResponse
{
    private List<Offer> offers = new ArrayList<>();

    /**
     * Creates a {@link OffersResponse } by parsing a JSON response
     * @param c The application context
     * @param response JSON response to process
     * @throws JSONException JSON exception
     */
    public OffersResponse( Context c, JSONObject response ) throws JSONException
    {
        super( c, WebserviceEndpoint.OFFERS, response );

        parseOffers( response );
    }

    private void parseOffers( JSONObject response ) throws JSONException
    {
        // "offers" is optional. When it is absent or null the list stays empty rather than the
        // response failing.
        if ( response.has( "offers" ) && !response.isNull( "offers" ) )
        {
            this.offers.addAll( offersFromJson( response.getJSONArray( "offers" ) ) );
        }
    }

    /**
     * Check if offers exist
     * @return True if there is at least one offer, False otherwise
     */
    public boolean hasOffers()
    {
        return !offers.isEmpty();
    }

    /**
     * Gets offers
     * @return List of offers, possibly empty
     */
    public List<Offer> getOffers()
    {
        // Returns the internal list, not a copy.
        return offers;
    }

}
