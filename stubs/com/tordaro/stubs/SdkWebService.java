// Stand-in for the promo-code / ads / push web service that the SDK (com.batch.android) talks to,
// which can't be had here: a small HTTP server on 127.0.0.1 that routes each posted request on its
// "type" and answers with the JSON shapes the SDK's validation classes read. It answers unpaid:
// every code is invalid and restore finds nothing, unless a test registers a code, features to
// restore or an automatic offer. It keeps every request it received.
package com.tordaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebService {

    /** Every request body received, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> conditionalCodes = new ConcurrentHashMap<>();
    private final List<JSONObject> automaticOffers = new CopyOnWriteArrayList<>();
    private final JSONArray restorable = new JSONArray();
    private HttpServer server;

    public SdkWebService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base that replaces the SDK's web-service hosts. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests received of one type. */
    public List<JSONObject> received(String type) {
        List<JSONObject> ofType = new CopyOnWriteArrayList<>();
        for (JSONObject request : received) if (type.equals(request.optString("type"))) ofType.add(request);
        return ofType;
    }

    /** A valid code that gives an offer with these features. */
    public void registerCode(String code, String... features) throws JSONException {
        codes.put(code, new JSONObject().put("status", "OFFER_AVAILABLE").put("offer", offer(features)));
    }

    /** A code that is refused with this error type, such as ALREADY_CONSUMED or OFFER_EXPIRED. */
    public void registerRefusedCode(String code, String errorType) throws JSONException {
        codes.put(code, refusal(errorType));
    }

    /**
     * A code that gives its offer only once the device reports the app with this package
     * installed.
     */
    public void registerConditionalCode(String code, String packageName, String... features) throws JSONException {
        JSONArray conditions = new JSONArray().put(new JSONObject().put("n", "app").put("v", packageName).put("t", "APP"));
        codes.put(code, new JSONObject().put("status", "CONDITIONS_REQUIRED").put("conds", conditions).put("offer", offer(features)));
        conditionalCodes.put(code, conditions);
    }

    /** Features that restore finds. */
    public void registerRestorable(String... features) throws JSONException {
        for (String feature : features) restorable.put(new JSONObject().put("ref", feature));
    }

    /** An offer that the next start answer delivers. */
    public void registerAutomaticOffer(String... features) throws JSONException {
        automaticOffers.add(offer(features));
    }

    private static JSONObject offer(String... features) throws JSONException {
        JSONArray list = new JSONArray();
        for (String feature : features) list.put(new JSONObject().put("ref", feature));
        return new JSONObject().put("feat", list);
    }

    private static JSONObject refusal(String errorType) throws JSONException {
        return new JSONObject().put("status", "INVALID_CODE").put("err", new JSONObject().put("type", errorType));
    }

    /** The answer to a request, by its type; null for a type this service doesn't know. */
    protected JSONObject answer(JSONObject request) throws JSONException {
        switch (request.getString("type")) {
            case "INIT":
                JSONArray offers = new JSONArray();
                for (JSONObject offer : automaticOffers) offers.put(offer);
                automaticOffers.clear();
                return new JSONObject().put("offers", offers);
            case "CODE":
                String code = request.getString("code");
                JSONObject known = codes.get(code);
                return new JSONObject(known != null ? known.toString() : refusal("INVALID").toString()).put("code", code);
            case "CONDITIONAL_CODE":
                code = request.getString("code");
                JSONArray sent = request.getJSONArray("conds");
                boolean met = conditionalCodes.containsKey(code) && sent.length() == conditionalCodes.get(code).length();
                for (int i = 0; i < sent.length(); i++) met &= sent.getJSONObject(i).getBoolean("v");
                JSONObject answer = met ? new JSONObject().put("status", "OFFER_AVAILABLE").put("offer", codes.get(code).get("offer")) : refusal("INVALID");
                return answer.put("code", code);
            case "RESTORE":
                return new JSONObject().put("feat", new JSONArray(restorable.toString()));
            case "EVENTS":
            case "EVENTS_SYNC":
            case "PUSH_TOKEN":
            case "PUSH_STATUS":
                return new JSONObject();
            default:
                return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            received.add(request);
            JSONObject answer = answer(request);
            if (answer == null) status = 404;
            reply = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }
}
