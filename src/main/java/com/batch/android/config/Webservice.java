/*
 * Sends one ApiRequest as a UTF-8 JSON POST and parses the reply into a JSONObject. post() reads
 * the retry count from AppConfig, then loops over send(). send() builds the URL through getUrl(),
 * applies the configured connect and read timeouts, writes the body, rejects any non-2xx status
 * and reads the whole body as text. Only IOException leads to another attempt; a JSONException
 * from a malformed body ends post() at once. AppConfig is always looked up through the application
 * context kept at construction.
 */
package com.batch.android.config;

import android.content.Context;

import com.batch.android.webservice.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request's JSON to its web service and reads the JSON answer, in plain text. Timeouts
 * and retries come from AppConfig; the family ("start", "code", "tracker", ...) picks the
 * "ws.&lt;family&gt;.retry" value, else "ws.defaultRetry". When the AppConfig value
 * {@link #BASE_URL_KEY} is set, it replaces the scheme, host and port of the URL.
 */
public final class Webservice {
    /**
     * AppConfig key of the URL base that replaces the built-in hosts, for example
     * "http://127.0.0.1:8080".
     */
    public static final String BASE_URL_KEY = "ws.base.url";

    private final Context context;

    private final ApiRequest request;

    private final String family;

    private final String url;

    /**
     * @param url the endpoint's URL, from one of AppConfig's URL formats
     */
    public Webservice(Context context, ApiRequest request, String family, String url) {
        // The application context is kept rather than the caller's, so holding this object does
        // not hold on to a caller's activity.
        this.context = context.getApplicationContext();
        this.request = request;
        this.family = family;
        this.url = url;
    }

    /**
     * @return the URL, on the configured base when there is one
     */
    URL getUrl() throws IOException {
        // When a base is set, only the file part (path plus query) of the built-in URL is kept,
        // while the base supplies scheme, host and port.
        URL builtIn = new URL(url);
        String base = AppConfig.getInstance(context).get(BASE_URL_KEY);
        // One trailing slash of the base is dropped before the path is appended, so a base with or
        // without that slash gives the same URL.
        return base == null ? builtIn : new URL(base.replaceFirst("/$", "") + builtIn.getFile());
    }

    /**
     * Posts the request, trying again on a network failure as many times as the config says.
     *
     * @return the answer
     * @throws IOException when no attempt got an answer
     * @throws JSONException when the answer is no JSON object
     */
    public JSONObject post() throws IOException, JSONException {
        AppConfig config = AppConfig.getInstance(context);
        // The family value wins over ws.defaultRetry; with retries = 2 the loop makes up to three
        // attempts (attempt 0, 1, 2) before the last IOException is rethrown. A missing or
        // non-numeric value makes parseInt throw before any request is sent.
        int retries = Integer.parseInt(config.getWithDefault("ws." + family + ".retry", config.get("ws.defaultRetry")));
        // There is no exit condition: the loop ends only by returning a parsed answer or by
        // throwing.
        for (int attempt = 0; ; attempt++) {
            try {
                // A JSONException from parsing is not caught here, so a malformed answer is never
                // tried again.
                return new JSONObject(send(config));
            } catch (IOException e) {
                if (attempt >= retries) {
                    throw e;
                }
                Logger.debug("Web service " + request.getType() + " failed, trying again", e);
            }
        }
    }

    /**
     * Opens a fresh connection for each attempt and always disconnects it in finally, even when
     * the status check or a read throws.
     */
    private String send(AppConfig config) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) getUrl().openConnection();
        try {
            // HttpURLConnection takes these timeouts in milliseconds, and 0 there means no
            // timeout.
            connection.setConnectTimeout(Integer.parseInt(config.get("ws.defaultconnectTimeout")));
            connection.setReadTimeout(Integer.parseInt(config.get("ws.defaultreadTimeout")));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is rebuilt from request.toJson() on every attempt and the stream is closed
            // before the status is read.
            OutputStream out = connection.getOutputStream();
            out.write(request.toJson().toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            int status = connection.getResponseCode();
            // Integer division accepts any 2xx code: 204 / 100 == 2 passes, while 302 / 100 == 3
            // and 404 / 100 == 4 throw an IOException that post() treats like a network failure
            // and may retry.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes until read returns no more.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
