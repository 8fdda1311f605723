/*
 * Holds the server base URL the app talks to and the API prefixes built from it, with candidates
 * taken from a product URL list in resources. init must run first: it loads the lists, records
 * their hosts and rebuilds the prefixes, because the prefix fields were computed at class load
 * while productUrls was still empty. The current URL comes from memory, else the last persisted
 * choice, else the first product URL. Every switching method replaces it and calls refreshUrls so
 * apiBaseUrl, logBaseUrl and secondaryApiUrl follow it, while urlSwitching makes overlapping
 * setBestUrl and switchUrl calls return without effect.
 */
package com.melnovio.network.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.UrlUtils;
import com.melnovio.network.base.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

public class ApiUrls {
    /**
     * Preference key holding the chosen base URL across launches; initCurrentUrl reads it and the
     * persisting setters write it.
     */
    private static final String lastBestUrlKey = "KEY_LAST_BEST_URL";

    public static String[] productUrls = new String[]{};

    /**
     * Host of each product URL, filled by init; the set keeps one entry per distinct host.
     */
    public static Set<String> urlHosts = new HashSet<>();

    public static String primaryUrl = null;

    public static String testUrl = "";

    /**
     * Base URL about server api
     */
    public static String apiBaseUrl = ApiUrls.getCurrentUrl() + "/api/1";

    /**
     * These prefix initializers run at class load, before init, and are rebuilt by refreshUrls
     * once init or a switch runs.
     */
    public static String logBaseUrl = ApiUrls.getCurrentUrl() + "/api/2";

    public static String secondaryApiUrl = ApiUrls.getCurrentUrl() + "/api/2";

    /**
     * Has no initializer, so a value stored by getCurrentUrl while the prefix fields above are
     * being initialized is kept: static initializers run in textual order, and a field with no
     * initializer is not reset.
     */
    private static String currentUrl;

    /**
     * Set by applyUrl to the caller's time only when the applied URL differs from the previous
     * one.
     */
    public static long bestUrlTimestamp;

    private static long bestUrlDelay;

    /**
     * Set while a switch is being applied; setBestUrl and switchUrl do nothing meanwhile.
     */
    private static final AtomicBoolean urlSwitching = new AtomicBoolean(false);

    private static volatile String pendingUrl = "";

    private static int failCount;

    public static String getCurrentIpUrl() {
        // Reads the field directly, so no lazy load happens here; an empty currentUrl yields null.
        return getIpUrl(currentUrl);
    }

    public static String toHttpsUrl(String origin) {
        return trimSlash("https://" + origin);
    }

    public static String getIpUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        return baseUrl + "/api/1/ip";
    }

    @Nullable
    private static String findUrl(String baseUrl) {
        // Substring match, so a bare host finds the full product URL containing it; the first
        // match in array order wins.
        for (String url : productUrls) {
            if (url != null && url.contains(baseUrl)) {
                return url;
            }
        }
        return null;
    }

    @Nullable
    public static String getIpUrlFor(String baseUrl) {
        String url = findUrl(baseUrl);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return url + "/api/1/ip";
    }

    public static String getIpUrlOf(String host) {
        return toHttpsUrl(host) + "/api/1/ip";
    }

    public static void init(Context context) {
        // Requires a non-empty product_url array whose entries all parse, since productUrls[0] and
        // HttpUrl.get throw otherwise.
        productUrls = context.getResources().getStringArray(R.array.product_url);
        testUrl = context.getResources().getStringArray(R.array.test_url)[0];
        primaryUrl = productUrls[0];
        for (String url : productUrls) {
            urlHosts.add(HttpUrl.get(url).host());
        }
        // Recomputes the prefixes now that productUrls is known.
        refreshUrls();
    }

    public static String getCurrentUrl() {
        return initCurrentUrl();
    }

    public static String getCurrentHost() {
        // HttpUrl.get throws IllegalArgumentException if the current URL is not an absolute http
        // or https URL.
        return HttpUrl.get(getCurrentUrl()).host();
    }

    private static String initCurrentUrl() {
        if (TextUtils.isEmpty(currentUrl)) {
            // Fallback order is the persisted choice first, then the first product URL.
            currentUrl = PreferenceUtils.get(lastBestUrlKey, "");
            if (TextUtils.isEmpty(currentUrl)
                    && productUrls.length > 0) {
                currentUrl = productUrls[0];
            }
            LogUtils.i("url init => " + currentUrl);
        }
        return currentUrl;
    }

    public static String[] getProductUrls() {
        return productUrls;
    }

    public static int getFailCount() {
        return failCount;
    }

    public static long getBestUrlDelay() {
        return bestUrlDelay;
    }

    public static void incrementFailCount() {
        ApiUrls.failCount++;
    }

    public static void setPendingUrl(String pendingUrl) {
        ApiUrls.pendingUrl = pendingUrl;
    }

    public static String findProductUrl(String baseUrl) {
        for (String url : productUrls) {
            if (url != null && url.contains(baseUrl)) {
                return url;
            }
        }
        return null;
    }

    /**
     * 手动切换节点:使用新url作为基础url,持久化缓存
     */
    public static void setBestUrl(String bestUrl) {
        // Only values that resolve to a product URL are accepted; anything else returns with no
        // change.
        String url = findUrl(bestUrl);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // If another switch holds the flag, this call is dropped, not queued.
        if (urlSwitching.compareAndSet(false, true)) {
            try {
                currentUrl = url;
                setPendingUrl(currentUrl);
                PreferenceUtils.put(lastBestUrlKey, currentUrl);
                refreshUrls();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                urlSwitching.set(false);
            }
        }
    }

    public static void switchUrl(String bestUrl) {
        if (TextUtils.isEmpty(bestUrl)) {
            return;
        }
        if (urlSwitching.compareAndSet(false, true)) {
            try {
                // Not persisted, so the next launch returns to the stored choice.
                applyUrl(bestUrl, false, System.currentTimeMillis());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                urlSwitching.set(false);
            }
        }
    }

    private static void refreshUrls() {
        apiBaseUrl = getCurrentUrl() + "/api/1";
        logBaseUrl = getCurrentUrl() + "/api/2";
        secondaryApiUrl = getCurrentUrl() + "/api/2";
    }

    private static String trimSlash(String url) {
        if ("/".equals(url)) {
            return "";
        }
        // Removes a single trailing slash: "x//" becomes "x/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * 测速返回的最快url
     */
    public static void saveBestUrl(String url, long bestDelay) {
        // Sets the flag unconditionally, which blocks setBestUrl and switchUrl calls until it is
        // cleared below. bestUrlTimestamp is left unchanged here.
        urlSwitching.set(true);
        currentUrl = url;
        bestUrlDelay = bestDelay;
        PreferenceUtils.put(lastBestUrlKey, url);
        refreshUrls();
        urlSwitching.set(false);
    }

    private static void applyUrl(String url, boolean persist, long now) {
        // UrlUtils.isIpAddress decides which inputs count as IP addresses; those, empty input and
        // a lone "/" leave the state unchanged.
        if (TextUtils.isEmpty(url) || UrlUtils.isIpAddress(url) || "/".equals(url)) {
            return;
        }
        url = trimSlash(url);
        try {
            // HttpUrl.parse returns null for malformed or non-http(s) input; a thrown exception
            // also aborts without changing anything.
            if (HttpUrl.parse(url) == null) {
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        // Compared after trimming, so reapplying the same URL with a trailing slash keeps the old
        // timestamp.
        boolean urlEq = TextUtils.equals(url, currentUrl);
        currentUrl = url;
        if (!urlEq) {
            bestUrlTimestamp = now;
        }
        if (persist) {
            PreferenceUtils.put(lastBestUrlKey, url);
        }
        refreshUrls();
    }

    public static void switchToUrl(String url, long now) {
        String httpsUrl = toHttpsUrl(url);
        if (TextUtils.isEmpty(httpsUrl)) {
            return;
        }
        applyUrl(httpsUrl, false, now);
    }

    public static void switchToProductUrl(String bestUrl, long now) {
        String url = findProductUrl(bestUrl);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Sets the flag without checking it and persists the URL, unlike switchUrl.
        urlSwitching.set(true);
        applyUrl(url, true, now);
        urlSwitching.set(false);
    }
}
