/*
 * Success carries the unlocked offer; failure carries a FailReason and server error info, null
 * when no answer was usable.
 */
package com.batch.android;

/**
 * Outcome of {@link Batch.Unlock#redeemCode(String, BatchCodeListener)}, called on the UI thread.
 */
public interface BatchCodeListener {
    void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo);

    void onRedeemCodeSuccess(String code, Offer offer);
}
