/*
 * Reports the OffersResponse parsed from the answer, or the FailReason that stopped the request.
 */
package com.batch.android.webservice.query;

import com.batch.android.FailReason;
import com.batch.android.validation.OffersResponse;

/**
 * Outcome of a request answered with offers.
 */
public interface WsListener {
    void onFailure(FailReason reason);

    void onSuccess(OffersResponse response);
}
