/*
 * Success reports the placement; failure also gives a BatchAdsError.
 */
package com.batch.android;

/**
 * Outcome of a manual load for a placement, called on the UI thread.
 */
public interface BatchAdsListener {
    void onAdAvailableForPlacement(String placement);

    void onFailToLoadAdForPlacement(String placement, BatchAdsError error);
}
