/*
 * Base for webservice request payloads: the constructor checks its arguments, keeps the
 * application context, draws a random UUID as the request id and records the endpoint. Subclasses
 * call super.toJson() to get an object holding "id" and "type", then add their own keys. They read
 * the context through getContext() and can turn Condition lists into JSON through
 * conditionsToJson, which evaluates each condition when serialization runs.
 */
package com.batch.android.webservice;

import android.content.Context;

import com.batch.android.config.Condition;
import com.batch.android.config.ConditionEvaluator;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public abstract class ApiRequest {
    /**
     * Context
     */
    private Context context;

    /**
     * Unique request id
     */
    private String id;

    /**
     * Request type
     */
    private WebserviceEndpoint type;

    //===============================================================
    // Internal
    //===============================================================

    /**
     * Wrapper for the UUID.randomUUID() method in Java SE.
     *
     * @return A new UUID String.
     */
    private static String generateId() {
        // Called once per instance from the constructor, so each request gets its own random id,
        // and that id stays the same across repeated toJson calls.
        return UUID.randomUUID().toString();
    }

    //===============================================================
    // JSON helpers
    //===============================================================
    protected JSONArray conditionsToJson(List<Condition> conditions)
            throws JSONException {
        JSONArray conditionsArray = new JSONArray();
        // Each condition becomes {"n": name, "v": evaluated result, "t": type text}, in list
        // order, and an empty list yields an empty array. Results are computed on every call, so
        // two serializations can differ if the device state changes between them.
        for (Condition condition : conditions) {
            JSONObject conditionObject = new JSONObject();

            boolean satisfied = ConditionEvaluator.evaluate(condition, getContext());
            conditionObject.put("n", condition.name);
            conditionObject.put("v", satisfied);
            conditionObject.put("t", condition.type.toString());
            conditionsArray.put(conditionObject);
        }
        return conditionsArray;
    }

    //===============================================================
    // JSON
    //===============================================================

    /**
     * Convert the current object to a JSONObject
     *
     * @return the instance encoded as JSONObject. This method should never return null
     */
    @SneakyThrows
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        data.put("id", id);
        data.put("type", type.toString());

        return data;
    }

    //===============================================================
    // Accessors
    //===============================================================

    public String getId() {
        return id;
    }

    public WebserviceEndpoint getType() {
        return type;
    }

    protected Context getContext() {
        return context;
    }

    //===============================================================
    // Ctor
    //===============================================================

    public ApiRequest(Context c, WebserviceEndpoint type) {
        if (c == null) {
            throw new NullPointerException("context==null");
        }
        if (type == null) {
            throw new NullPointerException("type==null");
        }

        // Only the application context is stored, even when an activity context is passed in.
        this.context = c.getApplicationContext();
        this.id = generateId();
        this.type = type;
    }
}
