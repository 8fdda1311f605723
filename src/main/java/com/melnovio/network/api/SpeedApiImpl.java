/*
 * Makes the app's HTTP calls through OkGo, building each endpoint from the ApiUrls prefixes at
 * call time so a URL switch affects the next request. One lazily created instance serves as the
 * ReportService. Results go to a ResultCallback, or to a ResponseObserver adapted by
 * ResponseCallbacks.callbackFor. Ad loading is the involved path: loadAds may answer from an ad
 * config bundled in assets; otherwise doRequestAds reads the cache or network, asks again
 * network-first when the cached copy is unusable, falls back to the bundled config on failure, and
 * starts a network preload after serving a cached answer.
 */
package com.melnovio.network.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.melnovio.network.AppConfig;
import com.melnovio.network.NetworkSdk;
import com.melnovio.network.ReportService;
import com.melnovio.network.ResponseCallbacks;
import com.melnovio.network.ResultCallback;
import com.melnovio.network.api.base.BaseResponse;
import com.melnovio.network.api.entity.AppInfo;
import com.melnovio.network.entity.ad.AdsInfo;
import com.melnovio.network.entity.app.IpInfo;
import com.melnovio.network.entity.app.RuleInfo;
import com.melnovio.network.entity.app.Update;
import com.melnovio.network.entity.report.LogReq;
import com.melnovio.network.entity.report.LogsBean;
import com.melnovio.network.entity.user.LoginInfo;
import com.melnovio.network.entity.user.RegisterInfo;
import com.melnovio.network.entity.user.UserInfo;
import com.melnovio.network.functions.ResponseObservers;
import com.melnovio.network.functions.ResponseObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;


public class SpeedApiImpl implements ReportService {
    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
     * built instance.
     */
    private static volatile SpeedApiImpl instance;

    /**
     * Preference flag, true by default, that loadAds clears on its first call.
     */
    private final String adLocalConfigKey = "key_ad_locally_config";

    private SpeedApiImpl() {
    }

    /**
     * Runs the hook only for responses served from cache; any exception from the hook is caught,
     * so it cannot replace one thrown by the observer.
     */
    private void runIfFromCache(Response<?> response, Runnable onSuccess) {
        try {
            if (onSuccess != null && response != null && response.isFromCache()) {
                onSuccess.run();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static SpeedApiImpl getInstance() {
        // Checked again inside the lock because another thread may have created the instance while
        // this one waited.
        if (instance == null) {
            synchronized (SpeedApiImpl.class) {
                if (instance == null) {
                    instance = new SpeedApiImpl();
                }
            }
        }
        return instance;
    }

    public static ReportService getDefault() {
        return getInstance();
    }

    private void requestAdsWithMode(CacheMode cacheMode, ResponseObserver<AdsInfo> observer) {
        doRequestAds(cacheMode, observer, null);
    }

    /**
     * onSuccess is a hook that runs after delivery, but only when the answer came from cache.
     */
    private void doRequestAds(CacheMode cacheMode, ResponseObserver<AdsInfo> observer, Runnable onSuccess) {
        GetRequest req = OkGo.get(ApiUrls.apiBaseUrl + "/app/ads")
                .cacheMode(cacheMode);
        req.execute(new ResultCallback<AdsInfo>() {
            @Override
            public void onSuccess(Response<AdsInfo> response) {
                if (response == null || response.body() == null || !response.body().isSuccess() || response.body().getAd_list() == null || response.body().getAd_list().isEmpty()) {
                    // A cached copy with no usable ads is not delivered in cache-first mode; the
                    // request is repeated network-first through requestAdsWithMode, which passes
                    // no hook, so the retry never runs onSuccess.
                    if (cacheMode == CacheMode.IF_NONE_CACHE_REQUEST && response != null && response.isFromCache()) {
                        requestAdsWithMode(CacheMode.REQUEST_FAILED_READ_CACHE, observer);
                        return;
                    }
                    try {
                        // Otherwise a failed or empty answer reaches the observer as a blank
                        // AdsInfo, not as an error.
                        observer.onNext(new AdsInfo());
                    } finally {
                        // finally runs the hook even if the observer throws, after which that
                        // exception still propagates.
                        runIfFromCache(response, onSuccess);
                    }
                } else {
                    try {
                        observer.onNext(response.body());
                    } finally {
                        runIfFromCache(response, onSuccess);
                    }
                }
            }

            @Override
            public void onError(Response<AdsInfo> response) {
                super.onError(response);
                // A failed cache read in cache-first mode is retried network-first; every other
                // failure goes to the observer.
                if (response.isFromCache() && cacheMode == CacheMode.IF_NONE_CACHE_REQUEST) {
                    requestAdsWithMode(CacheMode.REQUEST_FAILED_READ_CACHE, observer);
                } else {
                    observer.onError(response.getException());
                }
            }
        });
    }

    @Override
    public void uploadLogs(Collection<LogsBean> logsBeanList, String source, ResponseObserver<BaseResponse> observer) {
        postLogs(logsBeanList, source, ResponseCallbacks.callbackFor(observer, BaseResponse.class));
    }

    @Override
    public void loadSplashAds(ResponseObserver<AdsInfo> observer) {
        // Network first, falling back to the cached response; no hook.
        doRequestAds(CacheMode.REQUEST_FAILED_READ_CACHE, observer, null);
    }

    @Override
    public void loadAds(ResponseObserver<AdsInfo> observer) {
        // noReq true means the bundled ad config should be used instead of a request.
        boolean noReq = false;
        try {
            // the bundled ad config is only used on the first call
            noReq = PreferenceUtils.get(adLocalConfigKey, true);
            // Cleared before the bundled config is read, so even if it holds no ads, all later
            // calls go to the server.
            PreferenceUtils.put(adLocalConfigKey, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        AtomicLong reqTime = new AtomicLong(System.currentTimeMillis());

        AdsInfo defAdInfo = null;
        if (noReq) {
            defAdInfo = loadDefaultAds();
        }

        // A missing or empty bundled list falls through to the request path.
        if (defAdInfo == null || defAdInfo.getAd_list() == null || defAdInfo.getAd_list().isEmpty()) {
            doRequestAds(CacheMode.IF_NONE_CACHE_REQUEST, ResponseObservers.create(adInfo -> {
                dispatchAds(observer, adInfo);
            }, e -> {
                dispatchAdsError(observer, e);
            }), () -> {
                preloadAds();
            });
        } else {
            // The bundled ads are shown at once and preloadAds then fetches from the server for
            // later calls.
            observer.onNext(defAdInfo);
            preloadAds();
        }
    }

    private void dispatchAds(ResponseObserver<AdsInfo> observer, AdsInfo adInfo) throws Exception {
        // The blank AdsInfo that doRequestAds delivers for an empty or failed answer also arrives
        // here.
        if (adInfo.isSuccess()) {
            observer.onNext(adInfo);
        } else {
            AdsInfo defAdInfo = loadDefaultAds();
            if (defAdInfo != null && defAdInfo.getAd_list() != null && !defAdInfo.getAd_list().isEmpty()) {
                observer.onNext(defAdInfo);
            } else {
                // The server's error text becomes the exception message.
                observer.onError(new IOException(adInfo.getError()));
            }
        }
    }

    private void dispatchAdsError(ResponseObserver<AdsInfo> observer, Throwable e) throws Exception {
        // For transport errors, bundled ads replace the error when they contain at least one ad.
        AdsInfo defAdInfo = loadDefaultAds();
        if (defAdInfo != null && defAdInfo.getAd_list() != null && !defAdInfo.getAd_list().isEmpty()) {
            observer.onNext(defAdInfo);
        } else {
            observer.onError(e);
        }
    }

    @Override
    public void reportEvent(String adId, ResponseObserver<BaseResponse> observer) {
        // LinkedHashMap keeps insertion order, so the JSON body lists ad_id before click_ip.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("ad_id", adId);
        params.put("click_ip", AppConfig.getInstance().getIpInfo().getIp());
        ((PostRequest) OkGo.post(ApiUrls.apiBaseUrl + "/app/ads/report")
                .upJson(JsonUtils.toJson(params)))
                .execute(ResponseCallbacks.callbackFor(observer, BaseResponse.class));
    }

    public void getRules(ResultCallback<RuleInfo> callback) {
        // Network first with a cached fallback, so rules fetched once stay readable when a later
        // request fails.
        GetRequest req = OkGo.get(ApiUrls.apiBaseUrl + "/app/rules")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE);
        req.execute(callback);
    }

    public void getUpdate(ResultCallback<Update> callback, boolean auto) {
        // check tells the server whether the update check was automatic or started by the user.
        GetRequest req = OkGo.get(ApiUrls.apiBaseUrl + "/app/update-info")
                .params("device", NetworkConstants.DEVICE)
                .params("check", auto ? "auto" : "manual")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE);
        req.execute(callback);
    }

    public void submitFeedback(String contact, String desc, ResponseObserver<BaseResponse> observer) {
        PostRequest req = OkGo.post(ApiUrls.apiBaseUrl + "/app/feedbacks")
                .tag(this)
                .params("contact", contact)
                .params("description", desc);
        req.execute(ResponseCallbacks.callbackFor(observer, BaseResponse.class));
    }

    public void getIpInfo(String url, ResponseObserver<IpInfo> observer) {
        // url is a base URL, not a full endpoint; NO_CACHE makes each call reach the server, and
        // the shared tag groups these probes for OkGo's tag-based cancellation.
        GetRequest req = OkGo.get(url + "/api/1/ip")
                .cacheMode(CacheMode.NO_CACHE)
                .tag("urlTest");
        req.execute(ResponseCallbacks.callbackFor(observer, IpInfo.class));
    }

    public void getUserInfo(ResultCallback<UserInfo> callback, Object tag) {
        // The caller's tag lets that caller cancel the request through OkGo.
        GetRequest req = OkGo.get(ApiUrls.apiBaseUrl + "/user/misc-info")
                .tag(tag);
        req.execute(callback);
    }

    public void login(String username, String password, ResultCallback<LoginInfo> callback) {
        // Sent as form fields, including the device MAC from MacInfo.
        PostRequest req = OkGo.post(ApiUrls.apiBaseUrl + "/login")
                .params("org", NetworkConstants.ORG)
                .params("device", NetworkConstants.DEVICE)
                .params("mac", MacInfo.getInstance().mac)
                .params("username", username)
                .params("password", password)
                .params("auth_type", NetworkConstants.AUTH_TYPE);
        req.execute(callback);
    }

    public void register(ResultCallback<RegisterInfo> callback, Object tag) {
        PostRequest req = OkGo.post(ApiUrls.apiBaseUrl + "/app/user/register")
                .params("org", NetworkConstants.ORG)
                .params("id", DeviceIdUtils.getDeviceId(FobApp.getAppContext()));
        req.tag(tag);
        req.execute(callback);
    }

    public void postLogs(Collection<LogsBean> logsBeanList, String source, ResultCallback<BaseResponse> callback) {
        LogReq logReq = new LogReq();
        logReq.logs = logsBeanList;
        logReq.logstore = source;
        // The project name is fixed; only the logstore varies, taken from source.
        logReq.project = "tikvpn";

        // Posted under logBaseUrl, not apiBaseUrl.
        PostRequest req = OkGo.post(ApiUrls.logBaseUrl + "/log")
                .upJson(JsonUtils.toJson(logReq));
        req.execute(callback);
    }

    public void getAppInfo(ResultCallback<AppInfo> callback) {
        GetRequest req = OkGo.get(ApiUrls.apiBaseUrl + "/app/static-data")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE)
                .params("id", MacInfo.getInstance().mac)
                .params("device", NetworkConstants.DEVICE)
                .params("org", NetworkConstants.ORG);
        req.execute(callback);
    }

    /**
     * clientId is used as the asset file name; lines are joined without separators, and after an
     * IOException the text read so far is returned.
     */
    private static String readAssetText(Context context, String clientId) {
        StringBuilder jsonString = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            assetManager.open(clientId),
                            StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
        } catch (IOException e) {
            LogUtils.w("getJson error > " + e);
        }
        return jsonString.toString();
    }

    private AdsInfo loadDefaultAds() {
        AdsInfo result = new AdsInfo();
        try {
            // The metadata value names the asset file; without it a blank AdsInfo is returned.
            String clientId = NetworkSdk.getMetaString(AD_CONFIG_META);
            if (TextUtils.isEmpty(clientId)) {
                return result;
            }

            String json = readAssetText(FobApp.getAppContext(), clientId);
            if (TextUtils.isEmpty(json)) {
                return result;
            }

            LogUtils.i("default adJson => " + json);
            // A parse error is caught and leaves the blank AdsInfo as the result.
            result = JsonUtils.fromJson(json, AdsInfo.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    private void preloadAds() {
        // The response is discarded by the empty observer; the call only fetches the splash ads
        // from the server ahead of later requests.
        loadSplashAds(ResponseObserver.AdClickCallback.empty());
    }
}
