/*
 * Enumerates request kinds and answer kinds in one type; ApiResponse uses a constant only to name
 * the answer in its error message.
 */
package com.batch.android.webservice;

/**
 * Type of a web-service request or answer; a request body names its type in "type".
 */
public enum WebserviceEndpoint {
    // Requests
    INIT,
    CODE,
    CONDITIONAL_CODE,
    CONDITIONS,
    RESTORE,
    BUNDLES,
    EVENTS,
    EVENTS_SYNC,
    PUSH_STATUS,
    PUSH_TOKEN,
    VALIDATE_PROMOTIONS,
    // Answers
    BASIC,
    GENERIC,
    SIMPLE,
    CONDITIONS_OFFERS,
    FEATURES,
    MODULES,
    OFFER,
    OFFERS,
    PROMOTION_STATUS,
    VALIDATION
}
