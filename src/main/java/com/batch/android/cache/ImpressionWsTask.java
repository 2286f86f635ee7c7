/*
 * Specializes EventSendTask for impressions by overriding only two hooks, the webservice factory
 * and the finished-event name, and leaves the rest of the sending flow to the parent.
 */
package com.batch.android.cache;

import com.batch.android.ResourceManager;
import com.batch.android.config.Webservice;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.event.Event;
import com.batch.android.event.EventSendTask;
import com.batch.android.request.data.KeyImages;

import java.util.List;

/**
 * Task that send impressions to Batch webservice
 */
public class ImpressionWsTask extends EventSendTask
{
    
    /**
     * Name for the finished event
     */
    private final static String FINISHED_EVENT = "ba_impression_ws_finished";
    
    /**
     * Create a ImpressionWsTask
     * @param offerDispatcher
     * @param listener
     */
    public ImpressionWsTask( OfferDispatcher offerDispatcher, EventSendTask.Listener listener )
    {
        // Both arguments go to the parent unchanged.
        super( offerDispatcher, listener );
    }

    @Override
    protected Webservice createWebservice( List<Event> mImpressions, KeyImages keyImages )
    {
        // Builds the impression request from the given events and key images, using the context
        // inherited from the parent task.
        return ResourceManager.createImpressionWebservice( context, mImpressions, keyImages );
    }

    @Override
    protected String getFinishedEventName()
    {
        // The parent task reads this name through the overridden hook.
        return FINISHED_EVENT;
    }
    
}
