/*
 * Minimal named value whose toString returns the reference, used when unlock resources are logged.
 */
package com.batch.android;

/**
 * A resource an unlock answer carries, named by its reference.
 */
public final class Resource {
    private final String reference;

    public Resource(String reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        return reference;
    }
}
