/*
 * Warms the DNS cache by looking up the host of every product URL once, before the first real
 * request needs it.
 */
package com.melnovio.network.api;

import com.tordevio.core.log.LogUtils;

import okhttp3.HttpUrl;

/**
 * Resolves the product hosts ahead of the first request, so the DNS cache is warm.
 */
public class HostPreloader {
    public static void preload() {
        for (String url : ApiUrls.productUrls) {
            try {
                DnsManager.getInstance().lookup(HttpUrl.get(url).host());
            } catch (Exception e) {
                // A malformed URL or a failed lookup is only logged, so one bad host does not stop
                // the others from resolving.
                LogUtils.w("preload host " + url + " => " + e);
            }
        }
    }
}
