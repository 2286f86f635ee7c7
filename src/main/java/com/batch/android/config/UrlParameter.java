/*
 * Pairs each parameter with the literal key text written into the click URL's query.
 */
package com.batch.android.config;

/**
 * Query parameters added to an ad's click URL.
 */
public enum UrlParameter {
    ADVERTISING_ID("adid"),
    TRACKING_ID("trid");

    public final String key;

    UrlParameter(String key) {
        this.key = key;
    }
}
