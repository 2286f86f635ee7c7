/*
 * Receives either the OfferResponse of a redeemed code, or a FailReason paired with CodeErrorInfo
 * about the code.
 */
package com.batch.android.webservice.query;

import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.validation.OfferResponse;

/**
 * Outcome of a code redeem request: the answer with its offer, or why there is none.
 */
public interface CodeUnlockListener {
    void onFailure(FailReason reason, CodeErrorInfo errorInfo);

    void onSuccess(OfferResponse response);
}
