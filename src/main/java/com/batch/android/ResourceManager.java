/*
 * Every web-service call follows one path. webservice() builds the endpoint by formatting an
 * AppConfig URL format with the API key, call() wraps it in a Runnable that posts it and sorts the
 * outcome into an Answer, and execute() runs that Runnable on a shared, lazily built thread pool.
 * Each operation supplies its request object and an Answer that parses the JSON into a response
 * class and passes it to the caller's listener or callback, on whichever thread runs the task. Ad
 * resources use a separate task that downloads a zip, checks its md5 and unpacks it into
 * AdCacheManager's folder.
 */
package com.batch.android;

import android.content.Context;

import com.batch.android.cache.AdCacheManager;
import com.batch.android.cache.ResourceInfo;
import com.batch.android.config.AppConfig;
import com.batch.android.config.Logger;
import com.batch.android.config.OfferStatus;
import com.batch.android.config.Utils;
import com.batch.android.config.Webservice;
import com.batch.android.dispatch.OfferDispatcher;
import com.batch.android.event.Event;
import com.batch.android.module.DisplayInfo;
import com.batch.android.request.data.KeyImages;
import com.batch.android.validation.BasicResponse;
import com.batch.android.validation.FeaturesResponse;
import com.batch.android.validation.ModulesResponse;
import com.batch.android.validation.OfferResponse;
import com.batch.android.validation.PromotionStatusResponse;
import com.batch.android.webservice.ApiRequest;
import com.batch.android.webservice.BundlesRequest;
import com.batch.android.webservice.CodeRequest;
import com.batch.android.webservice.ConditionalCodeRequest;
import com.batch.android.webservice.EventsRequest;
import com.batch.android.webservice.InitRequest;
import com.batch.android.webservice.PushTokenRequest;
import com.batch.android.webservice.WebserviceEndpoint;
import com.batch.android.webservice.placement.AdLoadListener;
import com.batch.android.webservice.placement.PlacementCallback;
import com.batch.android.webservice.placement.PlacementResponse;
import com.batch.android.webservice.query.CodeUnlockListener;
import com.batch.android.webservice.query.ResponseData;
import com.batch.android.webservice.query.RestoreListener;
import com.batch.android.webservice.query.ResponseListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the web-service calls, runs them in the background and hands each JSON answer to its
 * validation class and callback. URLs come from AppConfig's formats with the app's API key.
 */
public final class ResourceManager {
    /**
     * Built by the first execute and kept for the life of the process; guarded by execute's class
     * lock.
     */
    private static ExecutorService executor;

    /**
     * What to do with an answer, or with its failure.
     */
    private interface Answer {
        /**
         * Called with the parsed answer; any exception it throws, including one from the listener
         * it calls, is turned by call() into onFailure(UNEXPECTED_ERROR).
         */
        void onAnswer(JSONObject json) throws JSONException;

        /**
         * Receives NETWORK_ERROR for IO failures and UNEXPECTED_ERROR for everything else, a
         * missing API key included.
         */
        void onFailure(FailReason reason);
    }

    /**
     * Runs the task on the SDK's pool ("app.executor.*" in AppConfig).
     */
    public static synchronized void execute(Runnable task) {
        if (executor == null) {
            // The pool settings are read through the dispatcher's context, which onStart sets.
            AppConfig config = AppConfig.getInstance(OfferDispatcher.getInstance().getContext());
            int max = Integer.parseInt(config.get("app.executor.maxpool"));
            // Core and maximum size are both maxpool, and with an unbounded queue the pool never
            // grows past core anyway, so extra tasks wait in the queue; threadttl is read as
            // milliseconds.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(max, max, Long.parseLong(config.get("app.executor.threadttl")),
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            // minpool is only tested against zero: zero lets idle threads end after threadttl,
            // while any other value keeps every thread alive once created.
            pool.allowCoreThreadTimeOut(Integer.parseInt(config.get("app.executor.minpool")) == 0);
            executor = pool;
        }
        executor.execute(task);
    }

    private static Webservice webservice(Context context, ApiRequest request, String family, String urlFormat) {
        // The API key is read here, when the request is built; call() checks it again only when
        // the task runs.
        return new Webservice(context, request, family, String.format(urlFormat, Batch.getAPIKey()));
    }

    private static Runnable call(final Webservice webservice, final Answer answer) {
        return new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, so a task queued before any start fails with
                // UNEXPECTED_ERROR instead of posting.
                if (Batch.getAPIKey() == null) {
                    Logger.error(false, "Batch: not started, no web service call");
                    answer.onFailure(FailReason.UNEXPECTED_ERROR);
                    return;
                }
                JSONObject json;
                try {
                    json = webservice.post();
                } catch (IOException e) {
                    Logger.error("Web service unreachable", e);
                    answer.onFailure(FailReason.NETWORK_ERROR);
                    return;
                } catch (Exception e) {
                    Logger.error("Web service answer unreadable", e);
                    answer.onFailure(FailReason.UNEXPECTED_ERROR);
                    return;
                }
                // Exceptions from onAnswer land in the catch below, so a response class that
                // rejects the JSON, or a listener that throws, makes the same Answer also receive
                // onFailure.
                try {
                    answer.onAnswer(json);
                } catch (Exception e) {
                    Logger.error("Web service answer invalid", e);
                    answer.onFailure(FailReason.UNEXPECTED_ERROR);
                }
            }
        };
    }

    /**
     * Sends the start request; its answer goes to the listener as ResponseData.
     */
    static void start(final OfferDispatcher dispatcher, final ResponseListener listener) {
        final Context context = dispatcher.getContext();
        execute(call(webservice(context, new InitRequest(context), "start", AppConfig.startUrlFormat), new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // ResponseData parses the answer; a JSONException it throws becomes a failure with
                // null extra info.
                listener.onSuccess(new ResponseData(context, json));
            }

            @Override
            public void onFailure(FailReason reason) {
                listener.onFailure(reason, null);
            }
        }));
    }

    /**
     * Sends the code. When the answer asks for conditions, they are evaluated on the device and
     * the code is sent again with them.
     */
    static void redeemCode(final OfferDispatcher dispatcher, final String code, final CodeUnlockListener listener) {
        final Context context = dispatcher.getContext();
        // Shared handler for the final answer, whether it comes from the first request or from the
        // conditional resend.
        final Answer offerAnswer = new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                OfferResponse response = new OfferResponse(context, json);
                if (response.hasOffer()) {
                    listener.onSuccess(response);
                } else {
                    // Only an INVALID_CODE status maps to INVALID_CODE; any other status without
                    // an offer is UNEXPECTED_ERROR, both carrying the answer's error info.
                    listener.onFailure(response.getStatus() == OfferStatus.INVALID_CODE ? FailReason.INVALID_CODE
                            : FailReason.UNEXPECTED_ERROR, response.getErrorInfo());
                }
            }

            @Override
            public void onFailure(FailReason reason) {
                listener.onFailure(reason, null);
            }
        };
        // The first request uses the "code" family; the resend below uses "codecallback" with the
        // same URL format.
        execute(call(webservice(context, new CodeRequest(context, code, false), "code", AppConfig.appUrlFormat), new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                PromotionStatusResponse status = new PromotionStatusResponse(context, json);
                // Only CONDITIONS_REQUIRED triggers a second request; for any other status the
                // same JSON is parsed again as an offer answer.
                if (status.getStatus() == OfferStatus.CONDITIONS_REQUIRED) {
                    ConditionalCodeRequest request = new ConditionalCodeRequest(context, status.getConditions(), code, false);
                    // The resend runs synchronously on the current pool thread through run()
                    // rather than execute, so both requests stay in order within one task and its
                    // outcome goes straight to offerAnswer.
                    call(webservice(context, request, "codecallback", AppConfig.appUrlFormat), offerAnswer).run();
                } else {
                    offerAnswer.onAnswer(json);
                }
            }

            @Override
            public void onFailure(FailReason reason) {
                offerAnswer.onFailure(reason);
            }
        }));
    }

    /**
     * Asks for the features bought before; the answer goes to the listener as FeaturesResponse.
     */
    static void restore(final OfferDispatcher dispatcher, final RestoreListener listener) {
        final Context context = dispatcher.getContext();
        // An empty anonymous subclass of ApiRequest that adds nothing beyond the RESTORE endpoint.
        ApiRequest request = new ApiRequest(context, WebserviceEndpoint.RESTORE) {
        };
        execute(call(webservice(context, request, "restore", AppConfig.restoreUrlFormat), new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                listener.onSuccess(new FeaturesResponse(context, json));
            }

            @Override
            public void onFailure(FailReason reason) {
                listener.onFailure(reason);
            }
        }));
    }

    /**
     * Logs the unlock resources of the start answer; nothing in the SDK consumes them.
     */
    public static void process(OfferDispatcher dispatcher, List<Resource> resources) {
        Logger.info(false, "Batch.Unlock: resources received " + resources);
    }

    /**
     * Logs the resources a code gave; nothing in the SDK consumes them.
     */
    public static void process(OfferDispatcher dispatcher, String code, JSONObject parameters) {
        Logger.info(false, "Batch.Unlock: code " + code + " gave resources " + parameters);
    }

    /**
     * Sends the push token in the background; the answer is only checked by building a
     * BasicResponse, and failures are only logged, so the caller is never told the outcome.
     */
    public static void updateRegistrationId(OfferDispatcher dispatcher, String token) {
        final Context context = dispatcher.getContext();
        execute(call(webservice(context, new PushTokenRequest(context, token), "push", AppConfig.tokenUrlFormat), new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // The result is discarded; building it is the only check made on the answer, and a
                // JSONException it throws is logged through onFailure.
                new BasicResponse(context, json);
            }

            @Override
            public void onFailure(FailReason reason) {
                Logger.error("Push token not sent: " + reason);
            }
        }));
    }

    /**
     * Only builds the Webservice for the events; posting it is up to the caller. The tracker
     * family and URL format set it apart from createImpressionWebservice, which builds the same
     * kind of request for the ack URL.
     */
    public static Webservice createEventWebservice(Context context, List<Event> events, KeyImages images) {
        return webservice(context, new EventsRequest(context, events), "tracker", AppConfig.trackerUrlFormat);
    }

    public static Webservice createImpressionWebservice(Context context, List<Event> events, KeyImages images) {
        return webservice(context, new EventsRequest(context, events), "impression", AppConfig.ackUrlFormat);
    }

    /**
     * @return a task that asks for the placements' ads and hands the answer to the callback
     */
    public static Runnable createPlacementTask(OfferDispatcher dispatcher, List<String> bundles, String placement,
                                               DisplayInfo counters, JSONArray state, boolean auto,
                                               final PlacementCallback callback) {
        // Nothing runs here: the returned task runs wherever the caller runs it, and the callback
        // is called on that thread.
        final Context context = dispatcher.getContext();
        BundlesRequest request = new BundlesRequest(context, bundles, placement, state, counters, auto);
        return call(webservice(context, request, "ads", AppConfig.nextMessageUrlFormat), new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                // ModulesResponse reads the JSON and PlacementResponse wraps it; an exception from
                // either reaches callback.onFailure.
                callback.onSuccess(new PlacementResponse(new ModulesResponse(context, json)));
            }

            @Override
            public void onFailure(FailReason reason) {
                callback.onFailure(reason);
            }
        });
    }

    public static void requestPlacements(OfferDispatcher dispatcher, List<String> bundles, String placement,
                                         JSONArray state, DisplayInfo counters, boolean auto,
                                         PlacementCallback callback) {
        // requestPlacements takes state before counters, but createPlacementTask takes counters
        // first; the two are swapped here to match.
        execute(createPlacementTask(dispatcher, bundles, placement, counters, state, auto, callback));
    }

    /**
     * @return a task that downloads the resource (a zip of the ad's files) into the ad cache,
     * checking its md5
     */
    public static Runnable createDownloadTask(final OfferDispatcher dispatcher, final ResourceInfo resource,
                                              final AdLoadListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                // The context is read when the task runs, not when the task is created.
                Context context = dispatcher.getContext();
                byte[] zip;
                try {
                    // The whole zip is held in memory so that its md5 can be checked before
                    // anything is written to the cache.
                    InputStream in = new URL(resource.getUrl()).openStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(in, bytes);
                    in.close();
                    zip = bytes.toByteArray();
                } catch (IOException e) {
                    Logger.error("Error while downloading " + resource.getUrl(), e);
                    // Any IO failure while fetching ends here with NETWORK_ERROR and leaves the
                    // cache unchanged.
                    listener.onResourceFailed(resource, FailReason.NETWORK_ERROR);
                    return;
                }
                try {
                    // Case is ignored, so upper- and lower-case hex both match. A mismatch is
                    // thrown as an IOException but caught by the catch below, so it gives
                    // UNEXPECTED_ERROR, not NETWORK_ERROR.
                    if (!resource.getMd5().equalsIgnoreCase(Utils.md5Hex(zip))) {
                        throw new IOException("md5 mismatch for " + resource.getUrl());
                    }
                    // The old copy is removed before unpacking, so files from an earlier version
                    // do not mix with the new ones.
                    AdCacheManager.cleanResource(context, resource);
                    File folder = new File(AdCacheManager.getResourcePath(context, resource.getId()));
                    folder.mkdirs();
                    ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
                    for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                        if (!entry.isDirectory()) {
                            // Only the last path segment of each entry is kept, so the folder
                            // stays flat: entries a/x.png and b/x.png both write x.png, and the
                            // later one wins.
                            OutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
                            // Reads the current entry only, since ZipInputStream reports end of
                            // stream at the end of each entry.
                            copy(entries, out);
                            out.close();
                        }
                    }
                    entries.close();
                    // The md5 and date are written only after every file is unpacked, so they mark
                    // a complete download.
                    AdCacheManager.writeMd5(context, resource);
                    AdCacheManager.writeDownloadDate(context, resource);
                } catch (Exception e) {
                    Logger.error("Error while storing " + resource.getUrl(), e);
                    // Any failure while checking or unpacking removes the partial resource again.
                    AdCacheManager.cleanResource(context, resource);
                    listener.onResourceFailed(resource, FailReason.UNEXPECTED_ERROR);
                    return;
                }
                // Reached only after both steps succeed; the listener is called on the task's
                // thread.
                listener.onResourceDownloaded(resource);
            }
        };
    }

    public static void downloadResource(OfferDispatcher dispatcher, ResourceInfo resource, AdLoadListener listener) {
        execute(createDownloadTask(dispatcher, resource, listener));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at end of stream, where read returns -1; the 8 KB buffer keeps read from returning
        // 0 before that.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
