/*
 * Holds one process-wide dispatcher that decides whether offers can be delivered, based on a
 * shared DispatchState guarded by a read-write lock. Callers change the state with updateState or
 * updateStateIf under the write lock, and read or act on it under the read lock through withState,
 * withStateIf and runIfState. runOrSave is the delivery path: when the state is READY it posts the
 * runnable to the stored activity's UI thread and checks READY again there. Otherwise it hands an
 * OfferRunnable's offer to the listener instead. An activity must be set before runOrSave finds
 * READY, because the posted runnable dereferences it.
 */
package com.batch.android.dispatch;

import android.app.Activity;
import android.content.Context;

import com.batch.android.Offer;
import com.batch.android.ads.AdsManager;
import com.batch.android.config.Logger;
import com.batch.android.config.NoAutomaticRedeemListenerException;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OfferDispatcher
{

    private static OfferDispatcher instance;

    private OfferListener listener;
    
    private Context context;
    
    /**
     * Begins as NOT_READY, so runIfReady and runOrSave refuse all work until an updater moves it
     * to READY.
     */
    DispatchState state = DispatchState.NOT_READY;

    Activity activity;
    
    /**
     * Set by recordTimestamp and cleared by consumeTimestamp, so each recorded time is handed out
     * at most once.
     */
    private Date stateTimestamp;
    
    /**
     * One lock guards state: the read lock lets several checks run together, and the write lock
     * excludes them all during a transition.
     */
    private ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    ReentrantReadWriteLock.ReadLock readLock = stateLock.readLock();
    private ReentrantReadWriteLock.WriteLock writeLock = stateLock.writeLock();


    private OfferDispatcher(OfferListener listener) {
        // If AdsManager has no listener yet, getInstance throws and stores nothing, so a later
        // call builds the instance again.
        if (listener == null) throw new NullPointerException("listener==null");
        this.listener = listener;
    }

    public static synchronized OfferDispatcher getInstance()
    {
        if (OfferDispatcher.instance == null)
        {
            OfferDispatcher.instance = new OfferDispatcher(AdsManager.getOfferListener());
        }
        return OfferDispatcher.instance;
    }

    /**
     * Returns the recorded time in epoch milliseconds, or null if none. The finally block clears
     * it after the value is read, so a second call returns null until recordTimestamp runs again.
     */
    public Long consumeTimestamp () {
        try {
            return stateTimestamp != null ? stateTimestamp.getTime() : null;
        } finally {
            stateTimestamp = null;
        }
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public void setContext(Context c) {
        // Stores the application context rather than the given one, so a short-lived context such
        // as an activity is not kept; null stays null.
        context = c != null ? c.getApplicationContext() : c;
    }

    public void dispatchOffer(Offer o) {
        listener.onOffer(o);
    }
    
    public void withState (StateCallback cb) {
        readLock.lock();
        try {
            cb.onState(state);
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * The updater sees the current state under the write lock. If it returns null, the state is
     * left unchanged and this method returns false.
     */
    public boolean updateState (StateUpdater cb) {
        writeLock.lock();
        try {
            DispatchState newState = cb.update(state);
            if (newState == null) return false;
            state = newState;
            
            return true;
        } finally {
            writeLock.unlock();
        }
    }
    
    public boolean updateStateIf (DispatchState assertState, StateUpdater cb) {
        writeLock.lock();
        try {
            // The check and the update happen under the same write lock, so no other transition
            // can slip in between them.
            if (state != assertState) return false;
            DispatchState newState = cb.update(state);
            if (newState == null) return false;
            state = newState;

            return true;
        } finally {
            writeLock.unlock();
        }
    }
    
    public boolean withStateIf (DispatchState assertState, StateCallback cb) {
        readLock.lock();
        try {
            if (state != assertState) return false;
            cb.onState(state);
            return true;
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * r runs while the read lock is held, so the state cannot change until r returns. If the state
     * differs, r is not run and false is returned.
     */
    public boolean runIfState (DispatchState assertState, Runnable r) {
        readLock.lock();
        try {
            if (state != assertState) return false;
            r.run();
            return true;
        } finally {
            readLock.unlock();
        }
    }
    
    public boolean runIfReady (Runnable r) {
        return runIfState(DispatchState.READY, r);
    }
    
    public void recordTimestamp() {
        // Only a READY state records a time; otherwise any earlier timestamp is kept.
        if (state == DispatchState.READY) {
            stateTimestamp = new Date();
        }
    }

    /**
     * Runs the runnable on the UI thread when ready; an offer that cannot be run is handed
     * to the listener to be saved for later.
     */
    public boolean runOrSave(final Runnable r)
    {
        // runIfReady holds the read lock only while posting; the real work runs later on the UI
        // thread.
        boolean enqueued = runIfReady(new Runnable() {
            @Override
            public void run () {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readLock.lock();
                        try {
                            // Checked again because the state may have changed between posting and
                            // this run on the UI thread.
                            if (state == DispatchState.READY) {
                                try
                                {
                                    r.run();
                                }
                                catch (final NoAutomaticRedeemListenerException noArle)
                                {
                                    // When an OfferRunnable throws
                                    // NoAutomaticRedeemListenerException, its offer is passed to
                                    // the listener instead of being lost.
                                    if (r instanceof OfferRunnable)
                                    {
                                        Logger.warning("runOnUIThread failed : Try to dispatch Offer but no listener found, saving for later");
                                        Offer response = ((OfferRunnable) r).getOffer();
                                        Logger.warning("runOnUIThread failed : NoAutomaticRedeemListener, saving for later");
                                        dispatchOffer(response);
                                    }
                                    else
                                    {
                                        Logger.error("runOnUIThread : NoAutomaticRedeemListenerException without OfferRunnable, should never happend");
                                    }
                                }
                            } else {
                                // No longer READY: an OfferRunnable's offer goes to the listener,
                                // while a plain Runnable is dropped without a log.
                                if (r instanceof OfferRunnable)
                                {
                                    Offer response = ((OfferRunnable) r).getOffer();
                                    Logger.warning("runOnUIThread failed with offer, saving for later");
                                    dispatchOffer(response);
                                }
                            }
                        } finally {
                            readLock.unlock();
                        }
                    }
                });
            }
        });
        // Not READY at call time means nothing was posted, so an OfferRunnable's offer goes to the
        // listener and false is returned.
        if (!enqueued)
        {
            if (r instanceof OfferRunnable)
            {
                Offer response = ((OfferRunnable) r).getOffer();
                Logger.warning("runOnUIThread failed with offer, saving for later");
                dispatchOffer(response);
            }
        }
        return enqueued;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return context;
    }
}
