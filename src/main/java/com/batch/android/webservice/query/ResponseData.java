/*
 * Parses the start answer into public lists and code-status fields, using ApiResponse's helpers,
 * so the server time is applied before anything here is read. Each list starts empty and stays
 * empty when its key is absent. The code-status fields are read only when "status" is present and
 * stay null otherwise.
 */
package com.batch.android.webservice.query;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.Offer;
import com.batch.android.Resource;
import com.batch.android.config.OfferStatus;
import com.batch.android.validation.ApiResponse;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start answer. Every key is optional: "dispatchOffers" (offers kept for a later start),
 * "handleOffers" and "offers" (offers delivered now), "res" (resources), and the status of a code
 * with "code", "status", "details" (its offer), "parameters" and error info.
 */
public final class ResponseData extends ApiResponse {
    public final List<Offer> dispatchOffers = new ArrayList<>();

    public final List<Offer> handleOffers = new ArrayList<>();

    public final List<Offer> offers = new ArrayList<>();

    public final List<Resource> resources = new ArrayList<>();

    public OfferStatus status;

    public String code;

    public Offer details;

    public JSONObject parameters;

    public CodeErrorInfo errorInfo;

    public ResponseData(Context context, JSONObject response) throws JSONException {
        super(context, WebserviceEndpoint.INIT, response);
        // has() is also true for a key holding JSON null, and getJSONArray then throws, failing
        // the whole answer.
        if (response.has("dispatchOffers")) {
            dispatchOffers.addAll(offersFromJson(response.getJSONArray("dispatchOffers")));
        }
        if (response.has("handleOffers")) {
            handleOffers.addAll(offersFromJson(response.getJSONArray("handleOffers")));
        }
        if (response.has("offers")) {
            offers.addAll(offersFromJson(response.getJSONArray("offers")));
        }
        if (response.has("res")) {
            resources.addAll(resourcesFromJson(response.getJSONArray("res")));
        }
        if (response.has("status")) {
            // hasStatus reports whether fromString gave a value, not merely whether the "status"
            // key was present.
            status = OfferStatus.fromString(response.getString("status"));
            // The null fallback leaves code null when the key is absent, which isRedeemable relies
            // on.
            code = response.optString("code", null);
            // Without "details" the field stays null; with it, the object is parsed like any other
            // offer.
            details = response.has("details") ? offerFromJson(response.getJSONObject("details")) : null;
            // optJSONObject gives null when "parameters" is absent or is not an object.
            parameters = response.optJSONObject("parameters");
            errorInfo = errorInfoFromJson(response);
        }
    }

    public boolean hasResources() {
        return !resources.isEmpty();
    }

    public boolean hasStatus() {
        return status != null;
    }

    /**
     * @return whether the code's resources can be processed: it names a code and its parameters
     */
    public boolean isRedeemable() {
        return code != null && parameters != null;
    }
}
