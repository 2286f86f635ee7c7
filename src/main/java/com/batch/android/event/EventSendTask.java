/*
 * Runs one background send of pending events and reports the outcome to its Listener. start()
 * claims the running flag atomically, then on ResourceManager's executor takes the context from
 * the dispatcher and pulls the pending events. It builds the subclass's Webservice, posts it and
 * wraps the answer in SimpleResponse. The flag is cleared before the listener is called, so a
 * listener callback may start the next send.
 */
package com.batch.android.event;

import android.content.Context;

import com.batch.android.ResourceManager;
import com.batch.android.config.Logger;
import com.batch.android.config.Webservice;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.request.data.KeyImages;
import com.batch.android.validation.SimpleResponse;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the listener's pending events in one web-service call, in the background, then tells the
 * listener whether they were sent. One send runs at a time; start() while one runs does nothing.
 */
public abstract class EventSendTask {
    public interface Listener {
        /**
         * @return the events to send, taken out of the store's waiting ones
         */
        List<Event> getPendingImpressions();

        void onImpressionsSent(List<Event> events);

        void onImpressionsFailed(List<Event> events);
    }

    /**
     * Set on the background thread from the dispatcher before each send, so createWebservice can
     * use it.
     */
    protected Context context;

    private final OfferDispatcher dispatcher;

    private final Listener listener;

    /**
     * True from a successful start() until the background run leaves its try block; keeps two
     * sends from running at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public EventSendTask(OfferDispatcher dispatcher, Listener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    /**
     * Called on the background thread with the events being sent; this task always passes null for
     * keyImages.
     */
    protected abstract Webservice createWebservice(List<Event> events, KeyImages keyImages);

    protected abstract String getFinishedEventName();

    public void start() {
        // compareAndSet checks and claims the flag in one step, so two threads calling start()
        // together launch only one run.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        ResourceManager.execute(new Runnable() {
            @Override
            public void run() {
                List<Event> events;
                boolean sent = false;
                try {
                    context = dispatcher.getContext();
                    events = listener.getPendingImpressions();
                    // With nothing to send, the flag is still reset in finally and neither
                    // listener callback fires.
                    if (events.isEmpty()) {
                        return;
                    }
                    try {
                        // Any exception from building, posting or validating the answer counts as
                        // a failure, and the events go back through onImpressionsFailed.
                        new SimpleResponse(context, createWebservice(events, null).post());
                        sent = true;
                    } catch (Exception e) {
                        Logger.error("Error while sending " + events.size() + " events", e);
                    }
                } finally {
                    // Cleared even when getPendingImpressions throws, so a failed run does not
                    // block later starts.
                    running.set(false);
                }
                Logger.debug(getFinishedEventName() + (sent ? ": sent " : ": failed ") + events.size());
                if (sent) {
                    listener.onImpressionsSent(events);
                } else {
                    listener.onImpressionsFailed(events);
                }
            }
        });
    }
}
