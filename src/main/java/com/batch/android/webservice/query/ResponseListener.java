/*
 * Reports the parsed start answer, or a FailReason together with the related code.
 */
package com.batch.android.webservice.query;

import com.batch.android.FailReason;

/**
 * Outcome of the start request; a failure names the code it concerned, if any.
 */
public interface ResponseListener {
    void onFailure(FailReason reason, String code);

    void onSuccess(ResponseData response);
}
