/*
 * Relays the result of a restore request to the app's BatchRestoreListener. Both outcomes are
 * handed to OfferDispatcher.runOrSave instead of calling the listener directly. Only the success
 * path checks runOrSave's result and logs when delivery did not happen.
 */
package com.batch.android.webservice.query.callback;

import com.batch.android.BatchRestoreListener;
import com.batch.android.FailReason;
import com.batch.android.config.Logger;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.webservice.query.RestoreListener;
import com.batch.android.validation.FeaturesResponse;

/**
 * Restore callback listener
 */
public final class RestoreCallback implements RestoreListener
{
    
    /**
     * Runtime dispatcher
     */
    private OfferDispatcher dispatcher;
    
    /**
     * Listener
     */
    BatchRestoreListener listener;
    
    /**
     * Both arguments are rejected with NullPointerException when null, so the runnables can use
     * the dispatcher and listener without checks.
     */
    public RestoreCallback( OfferDispatcher runtimeManager, BatchRestoreListener listener )
    {
        super();
        
        if ( runtimeManager == null )
        {
            throw new NullPointerException( "runtimeManager==null" );
        }
        
        if ( listener == null )
        {
            throw new NullPointerException( "listener==null" );
        }
        
        this.dispatcher = runtimeManager;
        this.listener = listener;
    }
    
    @Override
    public void onFailure( final FailReason reason )
    {
        // runOrSave's result is ignored here, so an undelivered failure is not logged.
        dispatcher.runOrSave( new Runnable() {
            @Override
            public void run()
            {
                listener.onRestoreFailed( reason );
            }
        } );
    }
    
    @Override
    public void onSuccess( final FeaturesResponse response )
    {
        // The features are read from the response only when the runnable runs, not when it is
        // queued.
        boolean done = dispatcher.runOrSave( new Runnable() {
            @Override
            public void run()
            {
                listener.onRestoreSucceed( response.getFeatures() );
            }
        } );
        
        // Log when things fail
        if ( !done )
        {
            // Reached when runOrSave returns false, meaning the listener never received the
            // features.
            Logger.warning( false, "Unable to call restore listener due to Batch stop, restore has fail" );
        }
    }
    
}
