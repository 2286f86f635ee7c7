/*
 * Enum of the statuses a server answer can carry.
 */
package com.batch.android.config;

/**
 * Status of a code or offer in a server answer.
 */
public enum OfferStatus {
    OFFER_AVAILABLE,
    CONDITIONS_REQUIRED,
    SUCCESS,
    RESOURCE,
    INVALID_CODE;

    /**
     * @return the status named by the text, or null when there is none
     */
    public static OfferStatus fromString(String value) {
        // The match is exact and case-sensitive on the constant name: "SUCCESS" matches, while
        // "success" gives null, as does a null text.
        for (OfferStatus status : values()) {
            if (status.name().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
