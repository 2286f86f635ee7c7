/*
 * Failure causes passed to BatchAdsListener.onFailToLoadAdForPlacement.
 */
package com.batch.android;

/**
 * Why no ad could be loaded for a placement.
 */
public enum BatchAdsError {
    NETWORK_ERROR,
    UNEXPECTED_ERROR,
    UNKNOWN_PLACEMENT,
    NO_AD_AVAILABLE
}
