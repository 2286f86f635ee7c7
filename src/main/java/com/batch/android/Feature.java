/*
 * Immutable, serializable feature name that rejects null and prints as its bare reference.
 */
package com.batch.android;

import java.io.Serializable;

/**
 * A feature an offer unlocks, named by its reference (for example "ALL_PRO_FEATURES").
 */
public final class Feature implements Serializable {
    /**
     * Kept fixed so that features serialized inside an Offer still read back.
     */
    private static final long serialVersionUID = 1L;

    private final String reference;

    public Feature(String reference) {
        // Null is refused at once, so getReference and toString never return null.
        if (reference == null) {
            throw new NullPointerException("reference==null");
        }
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public String toString() {
        return reference;
    }
}
