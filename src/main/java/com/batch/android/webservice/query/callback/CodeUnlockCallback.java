/*
 * Relays the result of a code redeem request to the app's BatchCodeListener and passes the
 * redeemed code back with each outcome. The two outcomes are never delivered by calling the
 * listener directly; both are handed to OfferDispatcher.runOrSave. On success, the offer is also
 * exposed through an OfferRunnable, and a warning is logged when runOrSave reports false.
 */
package com.batch.android.webservice.query.callback;

import com.batch.android.BatchCodeListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.config.Logger;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.dispatch.OfferRunnable;
import com.batch.android.webservice.query.CodeUnlockListener;
import com.batch.android.validation.OfferResponse;

public final class CodeUnlockCallback implements CodeUnlockListener
{
    /**
     * Runtime dispatcher
     */
    private OfferDispatcher dispatcher;
    
    /**
     * Listener
     */
    BatchCodeListener listener;
    
    /**
     * Code
     */
    String code;
    
    /**
     * All three arguments are checked here and throw NullPointerException when null, so the
     * runnables built later can use them without checks.
     */
    public CodeUnlockCallback( OfferDispatcher runtimeManager, String code, BatchCodeListener listener )
    {
        super();
        
        if ( runtimeManager == null )
        {
            throw new NullPointerException( "runtimeManager==null" );
        }
        
        if ( code == null )
        {
            throw new NullPointerException( "code==null" );
        }
        
        if ( listener == null )
        {
            throw new NullPointerException( "listener==null" );
        }
        
        this.dispatcher = runtimeManager;
        this.code = code;
        this.listener = listener;
    }
    
    @Override
    public void onFailure( final FailReason reason, final CodeErrorInfo errorInfo )
    {
        // The boolean from runOrSave is ignored here, so a failure that is not delivered leaves no
        // log entry.
        dispatcher.runOrSave( new Runnable() {
            
            @Override
            public void run()
            {
                listener.onRedeemCodeFailed( code, reason, errorInfo );
            }
        } );
    }
    
    @Override
    public void onSuccess( final OfferResponse response )
    {
        // An OfferRunnable is used instead of a plain Runnable so that getOffer gives the same
        // offer that run passes to the listener.
        boolean done = dispatcher.runOrSave( new OfferRunnable() {
            @Override
            public void run()
            {
                listener.onRedeemCodeSuccess( code, response.getOffer() );
            }

            @Override
            public Offer getOffer()
            {
                return response.getOffer();
            }
        } );
        
        // Log when things fail
        if ( !done )
        {
            Logger.warning( "Unlock WS response send fail" );
        }
    }
    
}
