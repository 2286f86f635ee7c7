package com.batch.android.validation;

import android.content.Context;

import com.batch.android.Offer;
import com.batch.android.config.Condition;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a response holding conditions and offers
 */
public final class ConditionsOffersResponse extends ApiResponse
{
    /**
     * List of conditions
     */
    private List<Condition> conditions = new ArrayList<Condition>();

    /**
     * List of offers
     */
    private List<Offer> offers = new ArrayList<Offer>();

    /**
     * Creates a {@link ConditionsOffersResponse} by parsing a JSON response
     * @param c The application context
     * @param response JSON response to process
     * @throws JSONException JSON exception
     */
    public ConditionsOffersResponse( Context c, JSONObject response ) throws JSONException
    {
        super( c, WebserviceEndpoint.CONDITIONS_OFFERS, response );

        // Offers are read before conditions, so a malformed "offers" array throws before any
        // condition is read.
        parseOffers( response );

        parseConditions( response );
    }

    private void parseOffers( JSONObject response ) throws JSONException
    {
        if ( response.has( "offers" ) && !response.isNull( "offers" ) )
        {
            this.offers.addAll( offersFromJson( response.getJSONArray( "offers" ) ) );
        }
    }

    private void parseConditions( JSONObject response ) throws JSONException
    {
        // "conds" is optional. Absent or null leaves the list empty.
        if ( response.has( "conds" ) && !response.isNull( "conds" ) )
        {
            List<Condition> conditions = conditionsFromJson( response.getJSONArray( "conds" ) );
            // A null or empty result adds nothing, so hasConditions() stays false.
            if ( conditions != null && conditions.size() > 0 )
            {
                this.conditions.addAll( conditions );
            }
        }
    }

    /**
     * Has any condition
     * @return True if there is at least one condition, False otherwise
     */
    public boolean hasConditions()
    {
        return !conditions.isEmpty();
    }

    /**
     * Gets the conditions
     * @return List of conditions, possibly empty
     */
    public List<Condition> getConditions()
    {
        return conditions;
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
