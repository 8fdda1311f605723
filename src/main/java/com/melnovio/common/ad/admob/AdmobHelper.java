/*
 * Static helpers around the Google Mobile Ads SDK: one-time initialization, a cached advertising
 * id, detection of the SDK's ad activity, mediation network names, and conversion of load errors
 * into string maps and unified codes. ensureInitialized guards init with a class lock and the
 * initialized flag. init starts MobileAds.initialize and schedules fetchAdId five seconds later;
 * fetchAdId fills the adId that getCachedAdId returns. buildErrorInfo merges the top-level error
 * fields with one entry per adapter, using getResponseAdapters and buildAdapterErrors.
 */
package com.melnovio.common.ad.admob;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.executor.ThreadHelper;

/**
 * AdmobHelper
 * Admob init,check activity class etc
 */
public class AdmobHelper {

    /**
     * Empty until fetchAdId succeeds; volatile so that callers on other threads see the value
     * written by the delayed task.
     */
    private static volatile String adId = "";
    /**
     * Set at the start of init, before the SDK call, so a throwing initialize still counts as done
     * and is never retried.
     */
    private volatile static boolean initialized;

    //ad layer
    private static final int ERROR_INTERNAL = 0;
    /**
     * Numeric SDK error codes that mapErrorCode groups into unified string codes.
     */
    private static final int ERROR_INVALID_REQUEST = 1;
    private static final int ERROR_NETWORK = 2;
    private static final int ERROR_NO_FILL = 3;
    private static final int ERROR_APP_ID_MISSING = 8;
    private static final int ERROR_REQUEST_ID_MISMATCH = 10;
    private static final int ERROR_INVALID_AD_STRING = 11;
    private static final int ERROR_MEDIATION_NO_FILL = 9;

    /**
     * Reads the Google Play services advertising id (blocking call).
     */
    public static String getAdId(Context context) throws Throwable {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks on Play services, so it must not run on
        // the main thread.
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        if (adInfo != null) {
            LogUtils.i("getAdId => " + adInfo.getId());
        }
        return adInfo.getId();
    }

    /**
     * Returns a list of AdapterResponseInfo objects for the given LoadAdError,
     * or null if the response info is not available.
     *
     * @param loadAdError the LoadAdError to extract response info from
     * @return a list of AdapterResponseInfo objects, or null if the response info is not available
     */
    private static List<AdapterResponseInfo> getResponseAdapters(LoadAdError loadAdError) {
        // Null when the error carries no response info; buildAdapterErrors then returns null as
        // well.
        return loadAdError.getResponseInfo() != null ? loadAdError.getResponseInfo().getAdapterResponses() : null;
    }

    /**
     * 把 LoadAdError + Adapter 错误打平成 Map<String,String> 供 Listener 上报。
     *
     * @param loadAdError LoadAdError
     * @return Map with "raw_error_code", "platform_code", "platform_msg"
     *         and one entry per adapter (adapter class name → error message).
     */
    @Nullable
    public static Map<String, String> buildErrorInfo(LoadAdError loadAdError) {
        Map<String, String> info = new HashMap<>();
        // Both code keys hold the same value; for example, a no-fill error with code 3 gives "3"
        // for each.
        info.put("raw_error_code", String.valueOf(loadAdError.getCode()));
        info.put("platform_code", String.valueOf(loadAdError.getCode()));
        info.put("platform_msg", loadAdError.getMessage());

        Map<String, String> adapterErrors = buildAdapterErrors(getResponseAdapters(loadAdError));
        // With no adapter responses, the map holds only the three base keys.
        if (adapterErrors != null) info.putAll(adapterErrors);

        return info;
    }

    /**
     * 把 adapter 错误打平成 Map<adapterName, errorDesc>（供 Listener 逐条展示）。
     *
     * @param adapterResponses AdapterResponseInfo list
     * @return Map<String, String> of adapter class name → error message,
     * or null if adapterResponses is null or empty.
     */
    @Nullable
    private static Map<String, String> buildAdapterErrors(List<AdapterResponseInfo> adapterResponses) {
        if (adapterResponses == null || adapterResponses.isEmpty()) return null;

        // LinkedHashMap keeps the adapters in response order; a repeated class name overwrites the
        // earlier entry.
        Map<String, String> result = new LinkedHashMap<>();
        for (AdapterResponseInfo adapterResponseInfo : adapterResponses) {
            String adapterClassName = adapterResponseInfo.getAdapterClassName();
            // Uses the message of the adapter error's cause, or the literal "null" when there is
            // no error or cause.
            String errMsg = adapterResponseInfo.getAdError() != null
                    && adapterResponseInfo.getAdError().getCause() != null ? adapterResponseInfo.getAdError().getCause().getMessage() : "null";
            result.put(adapterClassName, errMsg);
        }
        return result;
    }

    public static void init(Context context) {
        try {
            // Initialize the Mobile Ads SDK.
            initialized = true;
            MobileAds.initialize(context, AdmobHelper::onInitComplete);
            // The advertising id is read 5000 ms after initialization starts; a failure there is
            // only logged, and adId stays unchanged.
            ThreadHelper.executeDelayed(() -> {
                AdmobHelper.fetchAdId(context);
            }, 5000);

        } catch (Throwable throwable) {
            // Any Throwable is swallowed, and initialized stays true.
            throwable.printStackTrace();
            LogUtils.e("Admob init fail ==> " + throwable);
        }
    }


    private static void fetchAdId(Context context) {
        try {
            adId = getAdId(context);
            LogUtils.i("getAdId => " + adId);
        } catch (Throwable throwable) {
            LogUtils.w("getAdId is error => " + throwable);
        }
    }

    public static void ensureInitialized() {
        // The lock makes concurrent first callers run init only once.
        synchronized (AdmobHelper.class) {
            if (initialized) {
                return;
            }
            init(FobApp.getAppContext());
        }
    }

    public static Class<?> getActivityClass() {
        return AdActivity.class;
    }

    public static String getCachedAdId() {
        return adId;
    }

    private static String getNetworkName(ResponseInfo info) {
        // Prefers the mediation adapter class name and falls back to "admob" when there is no
        // response info or no adapter name.
        String withMediation = info != null ? info.getMediationAdapterClassName() : null;
        return withMediation != null ? withMediation : "admob";
    }

    public static String getInterstitialNetwork(InterstitialAd ad) {
        return getNetworkName(ad.getResponseInfo());
    }

    public static String getRewardedNetwork(RewardedAd ad) {
        return getNetworkName(ad.getResponseInfo());
    }

    public static String getRewardedInterstitialNetwork(RewardedInterstitialAd ad) {
        return getNetworkName(ad.getResponseInfo());
    }

    public static String getPlatformName() {
        return "admob";
    }

    public static boolean isAdActivity(Class<?> cls) {
        // True only for the SDK's AdActivity class itself, since the comparison is equals on the
        // Class object.
        return getActivityClass().equals(cls);
    }

    public static boolean isActivityShowing() {
        // True while ActivityStack still holds an AdActivity instance, that is, while a
        // full-screen ad is open.
        return ActivityStack.getInstance().containsActivity(getActivityClass());
    }

    /**
     * 正常初始化完成回调
     */
    private static void onInitComplete(InitializationStatus initializationStatus) {
        LogUtils.i("TikAd", "MobileAds init Complete");
    }

    /**
     * Admob SDK 错误码 → 统一枚举
     */
    public static String mapErrorCode(LoadAdError adError) {
        if (adError == null) return "";
        // Example: code 9 (mediation no fill) gives "2000", code 2 gives "2004", and any code not
        // listed gives "2100"; a null error gives "".
        switch (adError.getCode()) {
            case ERROR_INTERNAL:        // INTERNAL_ERROR = 0
            case ERROR_APP_ID_MISSING:
            case ERROR_REQUEST_ID_MISMATCH:
            case ERROR_INVALID_AD_STRING:
                return "2003";
            case ERROR_INVALID_REQUEST: // INVALID_REQUEST = 1
                return "2003";
            case ERROR_NETWORK:         // NETWORK_ERROR = 2
                return "2004";
            case ERROR_NO_FILL:         // NO_FILL = 3
            case ERROR_MEDIATION_NO_FILL:
                return "2000";   // 无广告填充
            default:
                return "2100";
        }
    }

}
