/*
 * Pairs the delivery work with its Offer, so the offer can be recovered when the work cannot run.
 */
package com.batch.android.dispatch;

import com.batch.android.Offer;

/**
 * Work that delivers an offer; when it cannot run, the dispatcher keeps its offer.
 */
public interface OfferRunnable extends Runnable {
    Offer getOffer();
}
