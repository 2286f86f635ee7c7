/*
 * Single callback for offers redeemed automatically, each delivered as an Offer.
 */
package com.batch.android;

/**
 * Receives the offers Batch redeems without a code of the app's, such as those of the start
 * answer.
 */
public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}
