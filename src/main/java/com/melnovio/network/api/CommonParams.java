/*
 * Builds the client-description query fields (device, org, language, app version, channel) and
 * adds them to a request URL. getParams reads NetworkConstants and AppUtils afresh on each call,
 * so a later change of flavor or language is picked up. appendTo never overrides a field the URL
 * already has.
 */
package com.melnovio.network.api;

import com.tordevio.core.FobApp;
import com.tordevio.core.util.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Parameters that describe the client, sent with API requests.
 */
public class CommonParams {
    public static Map<String, String> getParams() {
        // LinkedHashMap keeps the insertion order, so the fields are appended in the order listed
        // here.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device", NetworkConstants.DEVICE);
        params.put("org", NetworkConstants.ORG);
        params.put("lang", NetworkConstants.LANGUAGE);
        params.put("version", AppUtils.getAppVersion(FobApp.getAppContext()));
        params.put("channel", AppUtils.getChannel());
        return params;
    }

    public static HttpUrl appendTo(HttpUrl url) {
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> e : getParams().entrySet()) {
            // A key already in the URL wins, and a null value is skipped: for "?lang=de" only
            // device, org, version and channel are added.
            if (url.queryParameter(e.getKey()) == null && e.getValue() != null) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build();
    }
}
