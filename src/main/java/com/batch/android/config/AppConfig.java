package com.batch.android.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Config thread-safe singleton, caching String based configs.
 */
 public final class AppConfig {

     /**
      * Version code
      */
     public final static int versionCode = 7;

     /**
      * Encoded constant
      */
     protected final static String encodedA = "Rkt2Qg==";

     /**
      * Encoded constant
      */
     protected final static String encodedB = "d2dIRA==";

     /**
      * Encoded constant
      */
     protected final static String encodedC = "NFIzbQ==";

     /**
      * Version name
      */
     public final static String version = "1.2.4";

     /**
      * Used package
      */
     public final static String packageName = "com.batch.android";

     /**
      * The base URL
      */
     public final static String baseUrl = "https://service.example/";
     /**
      * Key for the plugin version
      */
     public final static String pluginVersionKey = "batch.plugin.version";

     /**
      * Key for the bridge version
      */
     public final static String bridgeVersionKey = "batch.bridge.version";

     /**
      * The start URL's format
      */
     public final static String startUrlFormat = "https://ws.service.example/a/1.2.4/s/%s";

     /**
      * The push URL's format
      */
     public final static String pushUrlFormat = "https://ws.service.example/a/1.2.4/p/%s/%s";

     /**
      * The App URL's format
      */
     public final static String appUrlFormat = "https://ws.service.example/a/1.2.4/a/%s";

     /**
      * The App Push URL's format
      */
     public final static String appPushUrlFormat = "https://ws.service.example/a/1.2.4/ap/%s/%s";

     /**
      * The restore URL's format
      */
     public final static String restoreUrlFormat = "https://ws.service.example/a/1.2.4/r/%s";

     /**
      * The tracker URL's format
      */
     public final static String trackerUrlFormat = "https://ws.service.example/a/1.2.4/tr/%s";

     /**
      * The token URL's format.
      */
     public final static String tokenUrlFormat = "https://ws.service.example/a/1.2.4/t/%s";

     /**
      * The next message URL's format.
      */
     public final static String nextMessageUrlFormat = "https://msg.ads-service.example/a/1.2.4/next/%s";

     /**
      * The acknowledgement URL's format.
      */
     public final static String ackUrlFormat = "https://ack.ads-service.example/a/1.2.4/ack/%s";

    /**
     * The sdk specific base web services URL.
     */
    private final static String wsBaseUrl = "https://ws.service.example/a/1.2.4";

     /**
      * Prefix for getString/setString for Batch parameters
      */
    private final static String parameterPrefix = "batch_parameter_";

     /**
      * Static singleton instance
      */
     private static AppConfig instance = null;

     /**
      * Parameter map
      */
     private Map<String, String> cache;

     /**
      * Default configuration
      */
     private static Map<String, String> defaults = new HashMap<>();

     /**
      * Application context
      */
     protected Context appContext;

     // Static block used to set default configuration
     static {
         // All defaults are strings and are returned unparsed by get().
         defaults.put("ws.start.readcryptor.type", "4");
         defaults.put("ws.start.postcryptor.type", "4");

         defaults.put("ws.code.readcryptor.type", "4");
         defaults.put("ws.code.postcryptor.type", "4");

         defaults.put("ws.callback.readcryptor.type", "4");
         defaults.put("ws.callback.postcryptor.type", "4");

         defaults.put("ws.codecallback.readcryptor.type", "4");
         defaults.put("ws.codecallback.postcryptor.type", "4");

         defaults.put("ws.restore.readcryptor.type", "4");
         defaults.put("ws.restore.postcryptor.type", "4");

         defaults.put("ws.tracker.readcryptor.type", "4");
         defaults.put("ws.tracker.postcryptor.type", "4");
         defaults.put("ws.tracker.retry", "0");

         defaults.put("ws.impression.readcryptor.type", "4");
         defaults.put("ws.impression.postcryptor.type", "4");
         defaults.put("ws.impression.retry", "0");

         defaults.put("ws.push.readcryptor.type", "4");
         defaults.put("ws.push.postcryptor.type", "4");

         defaults.put("ws.ads.readcryptor.type", "4");
         defaults.put("ws.ads.postcryptor.type", "4");

         defaults.put("tracker.state", "2");
         defaults.put("tracker.delay.initial", "10000");
         defaults.put("tracker.delay.max", "120000");
         defaults.put("tracker.batch.quantity", "20");

         defaults.put("impressiontracker.batch.quantity", "20");

         defaults.put("tracker.db.limit", "10000");

         defaults.put("ws.defaultconnectTimeout", "10000");
         defaults.put("ws.defaultreadTimeout", "10000");
         defaults.put("ws.defaultRetry", "2");

         defaults.put("app.executor.minpool", "0");
         defaults.put("app.executor.maxpool", "5");
         defaults.put("app.executor.threadttl", "1000");

         // Needs at least one character after "DEV", so "DEV" alone does not match.
         defaults.put("app.key.devpattern", "^DEV.+$");
         defaults.put("app.scheme.codepattern", "^batch[A-Za-z0-9]{4,}://unlock/code/([^/\\?]+)");
         // The list is comma separated with no spaces, and the two literals join as "...di,i,..."
         // with no separator lost.
         defaults.put("app.ids.pattern", "lvl,pl,pid,dla,dre,dtz,osv,dty,brd,da,de,ntn,ntc,ssn,son,sop,sco,apv,bid,di," +
                                         "i,aid,idv,cifa,mac1,mac5,acs,cus,lda,fda,did,sdk,brv,plv,s,nkd");

         defaults.put("ads.cache.maxresources", "10");
         defaults.put("ads.cache.expiration.hours", "24");
     }

     /**
      * Protected constructor for our singleton
      */
     protected AppConfig(Context applicationContext) {
         if (applicationContext == null) {
             throw new NullPointerException("Null applicationContext");
         }
         // Only the application-wide context is kept, so the singleton never holds on to a
         // shorter-lived context it was given.
         appContext = applicationContext.getApplicationContext();
         cache = new HashMap<>();
     }

     /**
      * Get the unique instance of this class
      *
      * @param applicationContext The application context
      * @return Unique instance
      */
     public static synchronized AppConfig getInstance(Context applicationContext) {
         // The first caller's context is kept; later calls ignore their argument until
         // clearInstance().
         if (instance == null) {
             instance = new AppConfig(applicationContext);
         }

         return instance;
     }

     /**
      * Clear the current unique instance of this class
      * (the next call to {@link #getInstance(Context)} will return a new instance).
      */
     public static void clearInstance() {
         // Only the reference is dropped. Persisted values stay in storage and are seen by the
         // next instance, while values set with storeValue false are lost with the old cache.
         instance = null;
     }

     //region Getters

     /**
      * Get a config as String
      *
      * @param key Config key, non null
      * @return Config value or null if not found
      */
     public String get(String key) {
         if (key == null) {
             throw new NullPointerException("Null key");
         }

         // Values set through set() are served from here first, including those set with
         // storeValue false, and they shadow both storage and defaults for this instance.
         synchronized (cache) {
             String val = cache.get(key);
             if (val != null) {
                 return val;
             }
         }

         // Lookup order is in-memory cache, then the persisted value, then the static defaults.
         // Persisted values are stored under the prefixed key, so "tracker.batch.quantity" is read
         // as "batch_parameter_tracker.batch.quantity" and falls back to "20" if nothing is
         // stored. A persisted value found here is not copied into the cache, so every cache miss
         // reads storage again.
         String val = StorageManager.getInstance(appContext).getString(parameterPrefix + key);
         if (val == null) {
             // Keys without a default return null.
             if (defaults.get(key) != null) {
                 val = defaults.get(key);
             }
         }

         return val;
     }

     /**
      * Get a config as String, with a default value.
      *
      * @param key          Config key, non null
      * @param defaultValue The default value
      * @return Config value or defaultValue if not found
      */
     public String getWithDefault(String key, String defaultValue) {
         String res = get(key);
         // An empty string counts as missing, so a stored "" returns defaultValue, just like an
         // absent key.
         return (res == null || res.length() == 0) ? defaultValue : res;
     }

     //endregion

     //region Setters

     /**
      * Set a config as String
      *
      * @param key        Config key, non null
      * @param value      Config value, non null
      * @param storeValue persist this value across App restart
      */
     public void set(String key, String value, boolean storeValue) {
         if (key == null) {
             throw new NullPointerException("Null key");
         }

         if (value == null) {
             throw new NullPointerException("Null value");
         }

         synchronized (cache) {
             cache.put(key, value);
         }

         if (storeValue) {
             // Without storeValue the value lives only in this instance's cache.
             StorageManager.getInstance(appContext).setString(parameterPrefix + key, value);
         }
     }

     /**
      * Remove the config identified by key.
      *
      * @param key Key of the parameter to remove
      */
     public void remove(String key) {
         if (key == null) {
             throw new NullPointerException("Null key");
         }

         synchronized (cache) {
             cache.remove(key);
         }

         // Removal clears both the cache and storage, but get() still falls back to the default
         // afterwards, so a key with a default never reads back as null.
         StorageManager.getInstance(appContext).remove(parameterPrefix + key);
     }

     //endregion
 }
