/*
 * Wraps Uri.Builder: the constructor parses the base URL, appends each map entry as a query
 * parameter and sets the fragment. addParameter can append more parameters before build is called.
 */
package com.batch.android.config;

import android.net.Uri;

import java.util.Map;

/**
 * Adds query parameters, and optionally a fragment, to a URL.
 */
public final class UrlBuilder {
    private final Uri.Builder builder;

    public UrlBuilder(String url, Map<String, String> parameters, String fragment) {
        builder = Uri.parse(url).buildUpon();
        if (parameters != null) {
            // Entries are appended in the map's iteration order, and Uri.Builder encodes each key
            // and value.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                addParameter(parameter.getKey(), parameter.getValue());
            }
        }
        if (fragment != null) {
            builder.fragment(fragment);
        }
    }

    public void addParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
    }

    public Uri build() {
        return builder.build();
    }
}
