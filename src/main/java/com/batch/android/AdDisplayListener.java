/*
 * Callbacks for one ad display: shown, clicked, closed, cancelled, or not shown at all.
 */
package com.batch.android;

/**
 * Hears what happens to a displayed ad, on the UI thread.
 */
public interface AdDisplayListener {
    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();

    void onAdCancelled();

    void onNoAdDisplayed();
}
