// Stand-in for the promo-code / ads / push web service that the SDK (com.batch.android) talks to,
// which can't be had here: a small HTTP server on 127.0.0.1 that routes each posted request on its
// "type" and answers with the JSON shapes the SDK's validation classes read. It answers unpaid:
// every code is invalid and restore finds nothing, unless a test registers a code, features to
// restore or an automatic offer. It keeps every request it received. As the ad service it answers
// every placement request with all the ads of its data folder (stubs/com/tordaro/stubs/ads: ads.json
// and the placeholder images their content names), no targeting, and serves each ad's images as a
// zip from 127.0.0.1. A display limit on a whole loading mode goes out only where a test registers one.
package com.tordaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
    private final JSONArray moduleRules = new JSONArray();
    /** The ads' data folder, from the project's folder. */
    private static final File ADS = new File("stubs/com/tordaro/stubs/ads");
    /** Each ad's zip, by its path on this server, as the last placement answer gave it. */
    private final Map<String, byte[]> adResources = new ConcurrentHashMap<>();
    private HttpServer server;

    public SdkWebService start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/ads/", this::serveAdResource);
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

    /** A lifetime display limit on a whole loading mode (AUTO_LOAD or ADS) that placement answers carry. */
    public void registerModuleRule(String moduleType, int lifetime) throws JSONException {
        moduleRules.put(new JSONObject().put("moduleType", moduleType).put("rules", new JSONObject().put("lifetime", lifetime)));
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
            case "BUNDLES":
                return modules();
            case "EVENTS":
            case "EVENTS_SYNC":
            case "PUSH_TOKEN":
            case "PUSH_STATUS":
                return new JSONObject();
            default:
                return null;
        }
    }

    /**
     * The MODULES answer: every ad of ads.json as a VIEWABLE module whose resource is the zip of
     * the images its content names, and each placement with its ads and their rules.
     */
    private JSONObject modules() throws JSONException {
        JSONArray ads;
        try {
            ads = new JSONArray(new String(Files.readAllBytes(new File(ADS, "ads.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        JSONArray modules = new JSONArray();
        Map<String, JSONArray> placements = new LinkedHashMap<>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            String id = ad.getString("id");
            String path = "/ads/" + id + ".zip";
            byte[] zip = zip(ad.getJSONObject("content"));
            adResources.put(path, zip);
            JSONObject module = new JSONObject(ad.toString()).put("type", "VIEWABLE")
                    .put("resource", new JSONObject().put("url", baseUrl() + path).put("md5", md5(zip)));
            module.remove("placement");
            module.remove("rules");
            modules.put(module);
            placements.computeIfAbsent(ad.getString("placement"), name -> new JSONArray())
                    .put(new JSONObject().put("id", id).putOpt("rules", ad.optJSONObject("rules")));
        }
        JSONArray placementList = new JSONArray();
        for (Map.Entry<String, JSONArray> placement : placements.entrySet()) {
            placementList.put(new JSONObject().put("placement", placement.getKey()).put("modules", placement.getValue()));
        }
        return new JSONObject().put("modules", modules).put("placements", placementList).put("moduleRules", moduleRules);
    }

    /** A zip of the files of the data folder that the content's values name. */
    private static byte[] zip(JSONObject content) throws JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> added = new HashSet<>();
            for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                File image = new File(ADS, content.get(keys.next()).toString());
                if (image.isFile() && added.add(image.getName())) {
                    ZipEntry entry = new ZipEntry(image.getName());
                    entry.setTime(image.lastModified()); // the same zip, and md5, on every answer
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(image.toPath()));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveAdResource(HttpExchange exchange) throws IOException {
        byte[] zip = adResources.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(zip == null ? 404 : 200, zip == null ? -1 : zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (zip != null) out.write(zip);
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
