/*
 * Each call hands over one undelivered Offer for the implementation to store.
 */
package com.batch.android.dispatch;

import com.batch.android.Offer;

/**
 * Takes the offers the dispatcher could not deliver, to keep them for later.
 */
public interface OfferListener {
    void onOffer(Offer offer);
}
