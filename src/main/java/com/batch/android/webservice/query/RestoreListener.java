/*
 * Reports the FeaturesResponse of a successful restore, or the FailReason that stopped it.
 */
package com.batch.android.webservice.query;

import com.batch.android.FailReason;
import com.batch.android.validation.FeaturesResponse;

/**
 * Outcome of a restore request.
 */
public interface RestoreListener {
    void onFailure(FailReason reason);

    void onSuccess(FeaturesResponse response);
}
