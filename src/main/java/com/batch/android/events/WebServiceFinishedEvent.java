package com.batch.android.events;

import com.batch.android.ResourceManager;
import com.batch.android.config.WebService;
import com.batch.android.data.images.KeyImages;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.event.Event;
import com.batch.android.event.WebServiceEvent;

import java.util.List;

public class WebServiceFinishedEvent extends WebServiceEvent
{
    private static final String eventName ="ba_event_ws_finished";

    public WebServiceFinishedEvent(OfferDispatcher offerDispatcher, Listener wsListener) {
        super(offerDispatcher, wsListener);
    }

    @Override
    protected String getEventName () {
        return eventName;
    }

    @Override
    protected WebService createWebService (List<Event> events, KeyImages imagesByKey) {
        // Built from the inherited id together with this batch of events and their images by key.
        return ResourceManager.createEventWebservice(id, events, imagesByKey);
    }

}
