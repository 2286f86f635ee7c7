/*
 * Processes an unlock web service response in a fixed order. First dispatchOffers go to the
 * dispatcher, then handleOffers and offers go to the shared AdsManager. Resources are processed
 * through the dispatcher's runIfReady. Last, the code redeem status picks one of three outcomes: a
 * redeem, resource processing, or a failure. Request failures reach AdsManager only when a code is
 * known.
 */
package com.batch.android.webservice.query.callback;

import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.ResourceManager;
import com.batch.android.ads.AdsManager;
import com.batch.android.config.OfferStatus;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.webservice.query.ResponseData;
import com.batch.android.webservice.query.ResponseListener;

public final class UnlockCallback implements ResponseListener
{
    /**
     * Runtime dispatcher
     */
    OfferDispatcher dispatcher;
    
    public UnlockCallback( OfferDispatcher runtimeManager )
    {
        super();
        // A null dispatcher is rejected at once, since every success path needs it.
        if ( runtimeManager == null )
        {
            throw new NullPointerException( "runtimeManager==null" );
        }
        
        this.dispatcher = runtimeManager;
    }
    
    @Override
    public void onFailure( FailReason reason, String code )
    {
        // A failure without a code goes nowhere and is dropped silently.
        if ( code != null )
        {
            AdsManager.getInstance().handleFailure( code, reason, null );
        }
    }
    
    @Override
    public void onSuccess( final ResponseData response )
    {
        // The emptiness checks need dispatchOffers and handleOffers to be non-null lists.
        if ( !response.dispatchOffers.isEmpty() )
        {
            for ( Offer offer : response.dispatchOffers )
            {
                dispatcher.dispatchOffer( offer );
            }
        }
        
        if ( !response.handleOffers.isEmpty() )
        {
            for ( Offer offer : response.handleOffers )
            {
                AdsManager.getInstance().handleOffer( offer );
            }
        }
        
        if ( response.hasResources() )
        {
            // Resource processing is wrapped in a runnable and handed to runIfReady instead of
            // running inline.
            dispatcher.runIfReady( new Runnable() {
                @Override
                public void run()
                {
                    ResourceManager.process( dispatcher, response.resources );
                }
            } );
        }
        // Offers
        for ( Offer offer : response.offers )
        {
            AdsManager.getInstance().handleOffer( offer );
        }
        
        // Process the code redeem status
        if ( response.hasStatus() )
        {
            if ( response.status == OfferStatus.SUCCESS )
            {
                AdsManager.getInstance().handleRedeem( response.code, response.details );
            }
            else if ( response.status == OfferStatus.RESOURCE && response.isRedeemable() )
            {
                dispatcher.runIfReady( new Runnable() {
                    @Override
                    public void run()
                    {
                        ResourceManager.process( dispatcher, response.code, response.parameters );
                    }
                } );
            }
            else
            {
                FailReason reason;
                // Only INVALID_CODE keeps its own reason; every other status maps to
                // UNEXPECTED_ERROR.
                if ( response.status == OfferStatus.INVALID_CODE )
                {
                    reason = FailReason.INVALID_CODE;
                }
                else
                {
                    reason = FailReason.UNEXPECTED_ERROR;
                }
                
                AdsManager.getInstance().handleFailure( response.code, reason, response.errorInfo );
            }
        }
    }
    
}
