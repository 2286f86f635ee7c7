package com.batch.android.validation;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;
import com.batch.android.config.OfferStatus;
import com.batch.android.webservice.WebserviceEndpoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a code status response, with its offer
 */
public final class OfferResponse extends ApiResponse
{
    private String code;

    private OfferStatus status;

    private CodeErrorInfo errorInfo;

    private Offer offer;

    /**
     * Creates a {@link OfferResponse} by parsing a JSON response
     * @param c The application context
     * @param response JSON response to process
     * @throws JSONException JSON exception
     */
    public OfferResponse( Context c, JSONObject response ) throws JSONException
    {
        super( c, WebserviceEndpoint.OFFER, response );

        // A missing or null "code" rejects the whole response.
        if ( !response.has( "code" ) || response.isNull( "code" ) )
        {
            throw new JSONException( "code is missing" );
        }

        code = response.getString( "code" );

        // A missing "status" key throws here. An unmapped value gives null and is rejected below.
        status = OfferStatus.fromString( response.getString( "status" ) );

        // Error info is read whatever the status is.
        errorInfo = errorInfoFromJson( response );

        if ( status != null )
        {
            // Only OFFER_AVAILABLE reads an offer. Every other status leaves offer null, so
            // hasOffer() is false.
            switch ( status )
            {
                case OFFER_AVAILABLE:
                    parseOffer( response );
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
        // A missing "offer" with status OFFER_AVAILABLE makes the constructor fail.
        JSONObject jsonOffer = response.getJSONObject( "offer" );
        offer = offerFromJson( jsonOffer );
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
     * Check if an offer was found
     * @return True if offer is not null, False otherwise
     */
    public boolean hasOffer()
    {
        return offer != null;
    }

    /**
     * Gets the Offer
     * @return Offer object or null
     */
    
    public Offer getOffer()
    {
        return offer;
    }
}
