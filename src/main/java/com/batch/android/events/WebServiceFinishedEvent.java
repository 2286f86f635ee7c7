/*
 * Gives EventSendTask its finished-event name and a webservice built by ResourceManager from the
 * events and their keyed images, passing the dispatcher and listener through to the superclass.
 */
package com.batch.android.events;

import com.batch.android.ResourceManager;
import com.batch.android.config.Webservice;
import com.batch.android.request.data.KeyImages;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.event.Event;
import com.batch.android.event.EventSendTask;

import java.util.List;

public class WebServiceFinishedEvent extends EventSendTask
{
    /**
     * Returned by getFinishedEventName as the name reported when this task finishes.
     */
    private static final String eventName ="ba_event_ws_finished";

    public WebServiceFinishedEvent(OfferDispatcher offerDispatcher, Listener wsListener) {
        super(offerDispatcher, wsListener);
    }

    @Override
    protected String getFinishedEventName () {
        return eventName;
    }

    @Override
    protected Webservice createWebservice (List<Event> events, KeyImages imagesByKey) {
        return ResourceManager.createEventWebservice(context, events, imagesByKey);
    }

}
