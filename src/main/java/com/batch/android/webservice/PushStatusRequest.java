package com.batch.android.webservice;

import android.content.Context;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * API call that sends the push status.
 */
public final class PushStatusRequest extends ApiRequest {
    /**
     * push enabled flag
     */
    private boolean push;

    /**
     * push identifier
     */
    private String pushId;

    /**
     * Ctor.
     * @param c activity context.
     * @param push enabled flag.
     */
    public PushStatusRequest(Context c, boolean push, String pushId) {
        super(c, WebserviceEndpoint.PUSH_STATUS);
        this.push = push;
        // pushId may be null; toJson decides whether to send it.
        this.pushId = pushId;
    }

    //===============================================================
    // JSON
	//===============================================================

    @Override
    @SneakyThrows
    public JSONObject toJson() {
        JSONObject data = super.toJson();

        data.put("push", push);
        // "push" is always sent; "pushId" only when push is enabled and the id is non-null and
        // non-empty.
        if (this.push &&
                this.pushId != null &&
                !this.pushId.isEmpty()) {
            data.put("pushId", this.pushId);
        }

        return data;
    }
}
