/*
 * Routes offers to the app's unlock listener through the OfferDispatcher and persists the offers
 * handed back. handleOffer wraps an offer in an OfferRunnable and passes it to runOrSave. Offers
 * passed to the listener from getOfferListener arrive in onOffer, which appends them to a list
 * stored under pending_offers. deliverPendingOffers takes and clears that list, then sends each
 * offer through handleOffer again. One instance is both the manager and that listener, and its
 * lock guards the stored list.
 */
package com.batch.android.ads;

import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.batch.android.config.Logger;
import com.batch.android.config.NoAutomaticRedeemListenerException;
import com.batch.android.config.ObjectStorage;
import com.batch.android.config.ObjectStorageManager;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.dispatch.OfferListener;
import com.batch.android.dispatch.OfferRunnable;

import java.util.ArrayList;

/**
 * Delivers automatic offers to the app's unlock listener, and keeps those that could not be
 * delivered (in the object storage) until the next start.
 */
public final class AdsManager implements OfferListener {
    private static final String PENDING_OFFERS = "pending_offers";

    private static final AdsManager instance = new AdsManager();

    private BatchUnlockListener unlockListener;

    public static AdsManager getInstance() {
        return instance;
    }

    /**
     * @return the listener that keeps the offers the dispatcher could not deliver
     */
    public static OfferListener getOfferListener() {
        return instance;
    }

    public void setUnlockListener(BatchUnlockListener listener) {
        unlockListener = listener;
    }

    /**
     * Delivers the offer on the UI thread while started; otherwise, or without an unlock listener,
     * the dispatcher hands it back to be kept.
     */
    public void handleOffer(final Offer offer) {
        OfferDispatcher.getInstance().runOrSave(new OfferRunnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when it is created, so a
                // listener set after handleOffer still receives the offer.
                BatchUnlockListener listener = unlockListener;
                if (listener == null) {
                    // This exception is how a missing listener shows up; by handleOffer's
                    // contract, the offer is then handed back to be kept.
                    throw new NoAutomaticRedeemListenerException();
                }
                listener.onRedeemAutomaticOffer(offer);
            }

            @Override
            public Offer getOffer() {
                return offer;
            }
        });
    }

    /**
     * A code sent without a listener of the app's (from the start answer) was redeemed: its offer
     * is delivered as an automatic one.
     */
    public void handleRedeem(String code, Offer offer) {
        Logger.info(false, "Batch.Unlock: code " + code + " redeemed");
        if (offer != null) {
            handleOffer(offer);
        }
    }

    public void handleFailure(String code, FailReason reason, CodeErrorInfo errorInfo) {
        Logger.warning(false, "Batch.Unlock: code " + code + " failed: " + reason + (errorInfo != null ? ", " + errorInfo : ""));
    }

    @Override
    public synchronized void onOffer(Offer offer) {
        ObjectStorage storage = ObjectStorageManager.getInstance(OfferDispatcher.getInstance().getContext());
        // Reads, modifies and writes back the whole list; the method's lock stops two concurrent
        // offers from overwriting each other's add.
        ArrayList<Offer> pending = readPending(storage);
        pending.add(offer);
        storage.put(PENDING_OFFERS, pending);
    }

    /**
     * Hands the kept offers over again, once started.
     */
    public void deliverPendingOffers() {
        ArrayList<Offer> pending;
        // The list is read and removed under the same lock that onOffer takes. An offer stored at
        // the same moment therefore ends up either in this batch or in a new list, and is never
        // lost between the read and the remove.
        synchronized (this) {
            ObjectStorage storage = ObjectStorageManager.getInstance(OfferDispatcher.getInstance().getContext());
            pending = readPending(storage);
            storage.remove(PENDING_OFFERS);
        }
        // Offers are delivered outside the lock, so any offer handed back again passes through
        // onOffer and is stored for a later call.
        for (Offer offer : pending) {
            handleOffer(offer);
        }
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Offer> readPending(ObjectStorage storage) {
        Object pending = storage.get(PENDING_OFFERS);
        // Anything that is not an ArrayList gives a new empty list. This includes the null
        // returned for a missing or unreadable entry.
        return pending instanceof ArrayList ? (ArrayList<Offer>) pending : new ArrayList<Offer>();
    }
}
