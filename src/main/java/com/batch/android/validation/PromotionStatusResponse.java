package com.batch.android.validation;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;
import com.batch.android.config.Condition;
import com.batch.android.config.OfferStatus;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a code status response, with its offer or its conditions
 */
public final class PromotionStatusResponse extends ApiResponse
{
    private String code;

    private OfferStatus status;

    private CodeErrorInfo errorInfo;

    private Offer offer;

    private List<Condition> conditions = new ArrayList<Condition>( 0 );

    /**
     * Creates a {@link PromotionStatusResponse} by parsing a JSON response
     * @param c The application context
     * @param response JSON response to process
     * @throws JSONException JSON exception
     */
    public PromotionStatusResponse( Context c, JSONObject response ) throws JSONException
    {
        super( c, WebserviceEndpoint.PROMOTION_STATUS, response );

        // A missing or null "code" rejects the whole response.
        if ( !response.has( "code" ) || response.isNull( "code" ) )
        {
            throw new JSONException( "code is missing" );
        }

        code = response.getString( "code" );

        // A missing "status" key throws here. A value OfferStatus.fromString cannot map gives null
        // and is rejected below.
        status = OfferStatus.fromString( response.getString( "status" ) );

        // Error info is read whatever the status is, so an error can come with an offer or with
        // conditions.
        errorInfo = errorInfoFromJson( response );

        if ( status != null )
        {
            // Only these two statuses carry a payload. Any other status leaves offer null and
            // conditions empty.
            switch ( status )
            {
                case OFFER_AVAILABLE:
                    parseOffer( response );
                    break;
                case CONDITIONS_REQUIRED:
                    parseConditions( response );
                    break;
            }

        }
        else
        {
            throw new JSONException( "Unable to retrieve status value from json" );
        }
    }

    private void parseOffer( JSONObject response ) throws JSONException
    {
        // If the status says an offer is available but "offer" is missing, the whole constructor
        // fails.
        JSONObject jsonOffer = response.getJSONObject( "offer" );
        offer = offerFromJson( jsonOffer );
    }

    private void parseConditions( JSONObject response ) throws JSONException
    {
        List<Condition> conditions = conditionsFromJson( response.getJSONArray( "conds" ) );
        // Appended to the list created with the object, so getConditions() never returns null.
        this.conditions.addAll( conditions );
    }

    /**
     * Get the response code
     * @return code
     */
    public String getCode()
    {
        return code;
    }

    /**
     * Get the offer status
     * @return Offer status
     */
    public OfferStatus getStatus()
    {
        return status;
    }

    /**
     * Has the call returned an error
     * @return True if errorInfo is not null, False otherwise
     */
    public boolean hasError()
    {
        return errorInfo != null;
    }

    /**
     * Get the optional errorInfo object
     * @return errorInfo object or null
     */
    public CodeErrorInfo getErrorInfo()
    {
        return errorInfo;
    }

    /**
     * Get the Offer
     * @return Offer object or null
     */
    public Offer getOffer()
    {
        return offer;
    }

    /**
     * Check if an offer was found
     * @return True if offer is not null, False otherwise
     */
    public boolean hasOffer()
    {
        return offer != null;
    }

    /**
     * Get the Conditions
     * @return List of conditions, possibly empty
     */
    public List<Condition> getConditions()
    {
        // Returns the internal list, not a copy.
        return conditions;
    }

    /**
     * Check if conditions were returned
     * @return True if there is at least one condition, False otherwise
     */
    public boolean hasConditions()
    {
        return !conditions.isEmpty();
    }

}
