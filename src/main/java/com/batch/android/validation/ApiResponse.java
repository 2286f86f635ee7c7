/*
 * Base class for parsed web-service answers. Its constructor rejects a null answer and applies the
 * server timestamp before any subclass field is read. The protected helpers turn JSON arrays and
 * objects into Offer, Feature, Resource, Condition and CodeErrorInfo values. A missing required
 * key or a wrongly typed value surfaces as JSONException, so one bad entry fails the whole answer.
 */
package com.batch.android.validation;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.CodeErrorInfoType;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.batch.android.Resource;
import com.batch.android.config.AppConfig;
import com.batch.android.config.Condition;
import com.batch.android.config.ServerClock;
import com.batch.android.webservice.WebserviceEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the web-service answers. Every answer may carry the server time in milliseconds,
 * "ts", which sets ServerClock and the "ws.server.timestamp" value that events carry. The helpers
 * read the shapes the answers share:
 * offer {"feat": [feature]}, feature and resource {"ref": text},
 * condition {"n": name, "v": value, "t": "APP"|"SCHEME"}, error info {"err": {"type": text}}.
 */
public abstract class ApiResponse {
    public ApiResponse(Context context, WebserviceEndpoint endpoint, JSONObject response) throws JSONException {
        if (response == null) {
            // The endpoint is used only to name the answer in the message.
            throw new JSONException("No " + endpoint + " response");
        }
        // Both checks are needed, because a "ts" key holding JSON null would make getLong throw.
        if (response.has("ts") && !response.isNull("ts")) {
            long serverTime = response.getLong("ts");
            ServerClock.getInstance().setServerTime(serverTime);
            AppConfig.getInstance(context).set("ws.server.timestamp", String.valueOf(serverTime), true);
        }
    }

    protected Offer offerFromJson(JSONObject json) throws JSONException {
        List<Feature> features = new ArrayList<>();
        // An offer with no "feat", or with a null one, becomes an Offer with an empty feature
        // list.
        if (json.has("feat") && !json.isNull("feat")) {
            features.addAll(featuresFromJson(json.getJSONArray("feat")));
        }
        return new Offer(features);
    }

    protected List<Offer> offersFromJson(JSONArray json) throws JSONException {
        List<Offer> offers = new ArrayList<>();
        // Array order is kept, and an element that is not an object throws.
        for (int i = 0; i < json.length(); i++) {
            offers.add(offerFromJson(json.getJSONObject(i)));
        }
        return offers;
    }

    protected List<Feature> featuresFromJson(JSONArray json) throws JSONException {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // Each entry must be an object with a string "ref"; one entry without it makes the
            // whole list throw.
            features.add(new Feature(json.getJSONObject(i).getString("ref")));
        }
        return features;
    }

    protected List<Resource> resourcesFromJson(JSONArray json) throws JSONException {
        List<Resource> resources = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            resources.add(new Resource(json.getJSONObject(i).getString("ref")));
        }
        return resources;
    }

    /**
     * An unknown condition type makes the whole answer invalid.
     */
    protected List<Condition> conditionsFromJson(JSONArray json) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject condition = json.getJSONObject(i);
            // valueOf throws IllegalArgumentException for a "t" outside the enum names, and that
            // is turned into JSONException so callers handle one exception type. A missing "n",
            // "v" or "t" already throws JSONException from getString.
            try {
                conditions.add(new Condition(condition.getString("n"), condition.getString("v"),
                        Condition.Type.valueOf(condition.getString("t"))));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown condition type " + condition.getString("t"));
            }
        }
        return conditions;
    }

    /**
     * @return the error info of the whole answer, or null when it has none; a type that is not
     * known gives error info without a type
     */
    protected CodeErrorInfo errorInfoFromJson(JSONObject response) throws JSONException {
        if (!response.has("err") || response.isNull("err")) {
            return null;
        }
        // optString never returns null, so an absent "type" matches no constant and falls through
        // to the typeless CodeErrorInfo.
        String type = response.getJSONObject("err").optString("type");
        // Names must match exactly, case included.
        for (CodeErrorInfoType known : CodeErrorInfoType.values()) {
            if (known.name().equals(type)) {
                return new CodeErrorInfo(known);
            }
        }
        return new CodeErrorInfo(null);
    }
}
