/*
 * Request for the INIT endpoint, whose payload holds only the base id and type.
 */
package com.batch.android.webservice;

import android.content.Context;

public final class InitRequest extends ApiRequest {
    public InitRequest(Context c) {
        super(c, WebserviceEndpoint.INIT);
    }
}
