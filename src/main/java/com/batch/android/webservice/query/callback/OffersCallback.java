/*
 * Handles an offers response by passing each offer to the shared AdsManager in response order; a
 * failure is only logged.
 */
package com.batch.android.webservice.query.callback;

import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.ads.AdsManager;
import com.batch.android.config.Logger;
import com.batch.android.validation.OffersResponse;
import com.batch.android.webservice.query.WsListener;

public final class OffersCallback implements WsListener
{
    
    @Override
    public void onFailure( FailReason reason )
    {
        // reason must be non-null, since toString is called on it directly.
        Logger.error( "Error on callback WS : " + reason.toString() );
    }
    
    @Override
    public void onSuccess( OffersResponse response )
    {
        for ( Offer offer : response.getOffers() )
        {
            AdsManager.getInstance().handleOffer( offer );
        }
    }
    
}
