/*
 * Serializable list of features, copied into its own ArrayList when built, so later changes to the
 * caller's list do not reach the offer; a null list throws.
 */
package com.batch.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An unlocked offer: the features it gives. Serializable, so an offer that could not be delivered
 * is kept until the next start.
 */
public final class Offer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Declared as ArrayList rather than List so the field's type is itself serializable.
     */
    private final ArrayList<Feature> features = new ArrayList<>();

    public Offer(List<Feature> features) {
        this.features.addAll(features);
    }

    public List<Feature> getFeatures() {
        // Returns the internal list itself, so changes made through it alter the offer.
        return features;
    }

    @Override
    public String toString() {
        return "Offer" + features;
    }
}
