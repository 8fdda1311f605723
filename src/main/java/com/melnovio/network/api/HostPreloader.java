package com.melnovio.network.api;

import com.tordevio.core.log.LogUtils;

/**
 * Resolves the product hosts ahead of the first request, so the DNS cache is warm.
 */
public class HostPreloader {
    public static void preload() {
        for (String url : ApiUrls.productUrls) {
            try {
                DnsManager.getInstance().lookup(okhttp3.HttpUrl.get(url).host());
            } catch (Exception e) {
                LogUtils.w("preload host " + url + " => " + e);
            }
        }
    }
}
