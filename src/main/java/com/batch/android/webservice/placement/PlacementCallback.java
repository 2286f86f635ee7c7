/*
 * Receives either the built PlacementResponse or the FailReason that stopped the request.
 */
package com.batch.android.webservice.placement;

import com.batch.android.FailReason;

/**
 * Outcome of a placement request.
 */
public interface PlacementCallback {
    void onSuccess(PlacementResponse response);

    void onFailure(FailReason reason);
}
