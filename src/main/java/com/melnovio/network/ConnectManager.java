/*
 * Sends line connect requests to the secondary API and tracks the active line. Each request starts
 * from createConnectReq, which fills the user, device and protocol fields. It is then optionally
 * narrowed by LineSelector's line set merged with the persisted exclude list in LineExcludeCache,
 * and posted through OkGo. Single-line successes stamp the cache time and protocol before storing
 * the result; disconnect reports that line to the server and drops it. connectRegion and
 * connectMultipleRetry fall back to the auto region on failure. The static connect entry records
 * each step in a Trace and forwards the outcome to a ResponseObserver.
 */
package com.melnovio.network;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.network.ResultCallback;
import com.lzy.okgo.callback.AbsCallback;
import app.proxy.LocalProxyManager;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.TimeUtils;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.melnovio.data.preference.PreferenceProvider2;
import com.lzy.okgo.model.Response;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.NetworkConstants;
import com.melnovio.network.api.error.HttpException;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.entity.BoostInfo;
import com.melnovio.network.entity.ConnectInfo;
import com.melnovio.network.entity.ConnectReq;
import com.melnovio.network.entity.MultiConnectInfo;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.functions.ResponseObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import connect.ConnectResult;


/**
 * Singleton that builds connect requests and keeps the last successful single-line result in
 * connectInfo. Every successful connect overwrites it, and disconnect or clearConnectInfo resets
 * it to null.
 */
public class ConnectManager {


    /**
     * The log tag taken from the runtime class name.
     */
    final String tag = getClass().getSimpleName();
    private static volatile ConnectManager instance;
    /**
     * The shared OkGo tag of the static connect path. The retries inside connectRegion reuse the
     * tag they were given, so cancelRequests also stops them.
     */
    private static final Object TAG = ConnectManager.class;
    /**
     * Sent as available_proto in every request and never changed here.
     */
    private String[] availableProto = new String[]{"SS"};
    /**
     * Replaced only by single-line successes: connectLine, connectById, connectFree and
     * connectRegionWs. Null means no active line, and every is* check then returns false.
     */
    private ConnectInfo connectInfo;

    /**
     * Double-checked locking; the volatile field lets other threads see a fully built instance.
     */
    public static ConnectManager getInstance() {
        if (instance == null) {
            synchronized (ConnectManager.class) {
                if (instance == null) {
                    instance = new ConnectManager();
                }
            }
        }
        return instance;
    }

    private ConnectManager() {

    }

    /**
     * Requires getUserInfo() to return non-null, since user_id is read from it directly.
     */
    @NonNull
    private ConnectReq createConnectReq(String protocol) {
        ConnectReq q = new ConnectReq();
        q.userId = UserSession2.getInstance().getUserInfo().user_id;
        q.proto = protocol;
        q.available_proto = availableProto;
        // methods follows the requested protocol, while available_proto always carries the fixed
        // availableProto array.
        q.methods = methodsFor(protocol);
        q.device = NetworkConstants.DEVICE;
        q.mac = MacInfo.getInstance().mac;
        q.uuid = DeviceIdUtils.getUuid(FobApp.getAppContext());
        return q;
    }

    /**
     * Encryption method list per protocol.
     */
    private String[] methodsFor(String protocol) {
        // Case-insensitive match. A null protocol falls through to the default, because
        // equalsIgnoreCase(null) is false.
        if ("SSW".equalsIgnoreCase(protocol) || "SS".equalsIgnoreCase(protocol)
                || "auto".equalsIgnoreCase(protocol)) {
            return BoostInfo.SUPPORT_METHOD;
        }
        // Default to aes-256-cfb for any unrecognised / other protocol.
        return new String[]{"aes-256-cfb"};
    }

    /**
     * A JSON round trip turns the request into a mutable map, so callers can add keys that
     * ConnectReq does not declare.
     */
    @NonNull
    private Map<String, Object> toParamMap(ConnectReq q) {
        String json = JsonUtils.toJson(q);
        return JsonUtils.fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    /**
     * A null line set leaves available_line and exclude_line untouched. applyExcludes must run
     * before saveExcludes and before the id lists are copied, so cached bad lines are both sent
     * and persisted again.
     */
    private static void applyLineFilter(ConnectReq q, RegionList.Region region, String protocol) {
        LineSelector.LineSet lineSet = LineSelector.buildLineSet(region, protocol);
        if (lineSet == null) {
            return;
        }

        LineExcludeCache.applyExcludes(region, lineSet);
        LineExcludeCache.saveExcludes(region, lineSet);

        // Copies are taken, so later changes to the line set's lists do not alter what is sent or
        // reported.
        List<Integer> available = new ArrayList<>(lineSet.getBestIds());
        List<Integer> exclude = new ArrayList<>(lineSet.getCandidateIds());
        q.available_line = available;
        q.exclude_line = exclude;
        // With only candidates, both fields are cleared so the server gets no line restriction.
        // The listener below still receives the computed lists.
        if (lineSet.hasOnlyCandidates()) {
            q.available_line = null;
            q.exclude_line = null;
        }

        // A listener failure is swallowed so it cannot stop the request from being built.
        try {
            // The listener gets the computed lists even when the request fields were cleared
            // above.
            NetworkListener.ListenerHolder.getListener().onLinesUpdated(available, exclude, null, null,
                    lineSet.allIds.size()
            );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }


    /**
     * Map variant with different rules than applyLineFilter. available_line is sent only when
     * non-empty. exclude_line is dropped only when available is empty and the set has only
     * candidates.
     */
    private static void applyLineFilterToMap(Map<String, Object> params, RegionList.Region region, String protocol) {
        LineSelector.LineSet lineSet = LineSelector.buildLineSet(region, protocol);
        if (lineSet == null) {
            return;
        }

        LineExcludeCache.applyExcludes(region, lineSet);
        LineExcludeCache.saveExcludes(region, lineSet);

        List<Integer> available = new ArrayList<>(lineSet.getBestIds());
        List<Integer> exclude = new ArrayList<>(lineSet.getCandidateIds());
        // With no best ids, available_line keeps whatever the map already held. In connectMultiple
        // that is the list copied from ConnectReq when applyLineFilter ran there.
        if (!available.isEmpty()) {
            params.put("available_line", available);
        }
        params.put("exclude_line", exclude);
        // Example: best ids [3] and candidates [7] send both keys. No best ids with
        // hasOnlyCandidates true sends no exclude_line, which also drops the empty default
        // connectMultiple put in. No best ids otherwise sends exclude_line [7].
        if (available.isEmpty() && lineSet.hasOnlyCandidates()) {
            //dont exclude any lines
            params.remove("exclude_line");
        }
        try {
            NetworkListener.ListenerHolder.getListener().onLinesUpdated(available, exclude, null, null,
                    lineSet.allIds.size()
            );
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Valid for under one hour (60 * 60 * 1000 = 3,600,000 ms) since setCacheTime. The comparison
     * is strict, and null yields null.
     */
    private ConnectInfo getValidCache(ConnectInfo cache) {
        // Example: a result stamped at 1,000,000 ms is still valid at 4,599,999 and expires at
        // 4,600,000. TimeUtils supplies both the stamp and this clock.
        if (cache != null && TimeUtils.currentTimeMillis() - cache.getCacheTime() < 60 * 60 * 1000) {
            LogUtils.i(tag, "use connect cache + " + cache.toString());
            return cache;
        }
        return null;
    }

    public void connectFreeRegion(RegionList.Region region, ResultCallback<ConnectInfo> callback, Object tag) {
        // Always a fresh pick, so the line filter runs (useCacheLine false).
        connectFree(region, false, callback, tag);
    }

    private String currentProtocol() {
        // Read again for each request, so a mode change affects only later requests.
        return LineManager.getInstance().getVpnMode();
    }

    /**
     * 获取服务器可用线路， 包含免费的区域 根据区域获取对应的节点
     */
    public void connectLine(RegionList.Region region, boolean useCacheLine, ResultCallback<ConnectInfo> callback, Object tag) {
        // Auto regions ask for a recommended line only on a fresh pick (useCacheLine false).
        String protocol = currentProtocol();
        LogUtils.i("region => " + region.getName() + " protocol => " + protocol);
        // Used only for the line id in the URL. buildConnectReq builds its own line set for the
        // body.
        LineInfo lineInfo = LineSelector.getAvailableLine(region, protocol);
        // With no available line the id is 0, so the path becomes /line/connect/0.
        int lineID = (lineInfo == null) ? 0 : lineInfo.id;
        ConnectReq q = buildConnectReq(
                region, useCacheLine, protocol, /*includeRegionId*/ false,
                /*recommend*/ region.isAuto() && !useCacheLine
        );

        // Example: line id 17 gives /line/connect/17. Locale.US keeps the digits ASCII whatever
        // the device locale.
        OkGo.<ConnectInfo>post(ApiUrls.secondaryApiUrl + String.format(Locale.US, "/line/connect/%d", lineID))
                .upJson(JsonUtils.toJson(q))
                .tag(tag)
                .execute(new ResultCallback<ConnectInfo>() {
                    @Override
                    public void onSuccess(Response<ConnectInfo> response) {
                        ConnectInfo data = response.body();
                        // Cache age starts when the response arrives, not when the request was
                        // sent.
                        data.setCacheTime(TimeUtils.currentTimeMillis());
                        //cache
                        if (region.isAuto()) {
                            // Only auto regions store the returned line as the recommended line on
                            // this path.
                            LineChecker.getInstance().saveRecommendedLine(data.lineID);
                        }
                        connectInfo = data;
                        // protocol was read before the request, so a protocol change while it is
                        // in flight is not applied here.
                        connectInfo.setProtocol(protocol);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(Response<ConnectInfo> response) {
                        super.onError(response);
                        if (callback != null) {
                            callback.onError(response);
                        }
                    }
                });
    }

    /**
     * Connects to a given line id with no region and no line filtering. enableMpx goes only into
     * the map, not into ConnectReq.
     */
    public void connectById(Object tag, int lineID, ResultCallback<ConnectInfo> callback) {
        // The protocol is read once and reused in the success handler, like the other single-line
        // connects.
        String protocol = currentProtocol();
        ConnectReq q = createConnectReq(protocol);
        // Set to false explicitly, so this path never asks for a recommended line.
        q.recommendLine = false;
        Map<String, Object> params = toParamMap(q);
        params.put("enableMpx", true);
        OkGo.<ConnectInfo>post(ApiUrls.secondaryApiUrl + String.format(Locale.US, "/line/connect/%d", lineID))
                .upJson(JsonUtils.toJson(params))
                .tag(tag)
                .execute(new ResultCallback<ConnectInfo>() {
                    @Override
                    public void onSuccess(Response<ConnectInfo> response) {
                        ConnectInfo data = response.body();
                        data.setCacheTime(TimeUtils.currentTimeMillis());
                        connectInfo = data;
                        connectInfo.setProtocol(protocol);
                        // callback may be null here, and a success still replaces connectInfo.
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void onError(Response<ConnectInfo> response) {
                        super.onError(response);
                        if (callback != null) {
                            callback.onError(response);
                        }
                    }
                });
    }


    /**
     * 获取免费服务器
     */
    public void connectFree(RegionList.Region region, boolean useCacheLine, ResultCallback<ConnectInfo> callback, Object tag) {
        // applyCachedResults runs before buildConnectReq so the line filter sees the lines'
        // cached check results.
        LineSelector.applyCachedResults(region);
        String protocol = currentProtocol();
        // Sends no regionID and no recommendLine. With useCacheLine true it sends no line lists
        // either.
        ConnectReq q = buildConnectReq(region, useCacheLine, protocol, false, false);
        OkGo.<ConnectInfo>post(ApiUrls.secondaryApiUrl + "/line/connectfree")
                .upJson(JsonUtils.toJson(q))
                .tag(tag)
                .execute(new ResultCallback<ConnectInfo>() {
                    @Override
                    public void onSuccess(Response<ConnectInfo> response) {
                        ConnectInfo data = response.body();
                        data.setCacheTime(TimeUtils.currentTimeMillis());
                        // Unlike connectLine, the returned line is saved as recommended for every
                        // region.
                        LineChecker.getInstance().saveRecommendedLine(data.lineID);
                        connectInfo = data;
                        connectInfo.setProtocol(protocol);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(Response<ConnectInfo> response) {
                        super.onError(response);
                        callback.onError(response);
                    }
                });
    }


    /**
     * 按区域获取线路
     */
    public void connectRegionWs(RegionList.Region region, ResultCallback<ConnectInfo> callback, Object tag) {
        // The only path that sends regionID inside ConnectReq (includeRegionId true).
        LineSelector.applyCachedResults(region);
        String protocol = currentProtocol();
        // hasWsLine is only logged; it does not change the request.
        LogUtils.i("getConnectRegion region => " + region.getName() + " is SupportWs => " + LineSelector.hasWsLine(region));
        // useCacheLine is fixed at false, so the line filter always runs on this path.
        ConnectReq q = buildConnectReq(region, false, protocol, true, false);
        OkGo.<ConnectInfo>post(ApiUrls.secondaryApiUrl + "/line/connectregion")
                .upJson(JsonUtils.toJson(q))
                .tag(tag)
                .execute(new ResultCallback<ConnectInfo>() {
                    @Override
                    public void onSuccess(Response<ConnectInfo> response) {
                        ConnectInfo cr = response.body();
                        cr.setCacheTime(TimeUtils.currentTimeMillis());
                        connectInfo = cr;
                        connectInfo.setProtocol(protocol);
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onError(Response<ConnectInfo> response) {
                        super.onError(response);
                        callback.onError(response);
                    }
                });
    }

    /**
     * Starts the retry chain at retryCount 0.
     */
    @Deprecated
    public void connectMultipleLegacy(Object tag, RegionList.Region region, boolean
            useCacheLine, ResultCallback<MultiConnectInfo> callback) {
        connectMultipleRetry(tag, region, useCacheLine, callback, 0);
    }

    /**
     * Forwards to callback and ignores a null callback. Retries use it so a null caller callback
     * cannot throw inside a retry.
     */
    private static <T> ResultCallback<T> wrapCallback(ResultCallback<T> callback) {
        return new ResultCallback<T>() {
            @Override
            public void onError(Response<T> response) {
                if (callback == null) return;
                callback.onError(response);
            }

            @Override
            public void onSuccess(Response<T> response) {
                if (callback == null) return;
                callback.onSuccess(response);
            }
        };
    }

    /**
     * Each failure reports onError, then retries against the default region with useCacheLine
     * true. Counting the first try (retryCount 0) and retries 1 to 4, that is at most five
     * requests; only the failure at retryCount 4 reaches the caller.
     */
    @Deprecated
    private void connectMultipleRetry(Object tag, RegionList.Region region, boolean
            useCacheLine, ResultCallback<MultiConnectInfo> callback, int retryCount) {
        // Every retry level passes wrapCallback of the caller's callback. A success at any level
        // therefore reaches the caller directly. For example, a failure at 0 retries with 1, and a
        // success at 1 goes straight to the caller.
        ResultCallback<MultiConnectInfo> resultCallback = new ResultCallback<MultiConnectInfo>() {
            public void onSuccess(Response<MultiConnectInfo> response) {
                callback.onSuccess(response);
            }

            public void onError(Response<MultiConnectInfo> response) {
                super.onError(response);
                int code = response.code();
                String msg = response.message();
                // The listener hears every failure, the last one included, before the retry
                // decision is made.
                NetworkListener.ListenerHolder.getListener().onError(response.getException(), code, msg);
                // The retry target is looked up again on each failure, so it follows changes to
                // LineManager's auto region.
                RegionList.Region betterServer = LineManager.getInstance().getAutoRegion();

                // retryCount > 3 is the stop, so 4 is the last allowed value.
                if (retryCount > 3) {
                    callback.onError(response);
                } else {
                    connectMultipleRetry(tag, betterServer, true, wrapCallback(callback), retryCount + 1);
                }
            }
        };
        connectMultiple(tag, region, useCacheLine, resultCallback);
    }

    /**
     * Success here does not update connectInfo, so isCurrentLine and the is* checks still reflect
     * the last single connect.
     */
    public void connectMultiple(Object tag, RegionList.Region region, boolean useCacheLine, ResultCallback<MultiConnectInfo> callback) {
        String protocol = currentProtocol();
        LineSelector.getAvailableLine(region, protocol);
        // recommendLine is set only for an auto region on a fresh pick, as in connectLine.
        ConnectReq connectReq = buildConnectReq(region, useCacheLine, protocol, false, region.isAuto() && !useCacheLine);
        Map<String, Object> params = toParamMap(connectReq);
        // proto is always "SS" in the body, whatever currentProtocol returns; methods in the body
        // still come from currentProtocol.
        params.put("proto", "SS");
        // lineCount and package_name are keys ConnectReq does not declare, which is why this
        // request is sent as a map.
        params.put("lineCount", 2);
        params.put("package_name", FobApp.getAppContext().getPackageName());
        // This empty array is the default; applyLineFilterToMap replaces it unless buildLineSet
        // returns null or it removes the key.
        params.put("exclude_line", new int[0]);
        // regionID goes into the map even though buildConnectReq was called with includeRegionId
        // false.
        params.put("regionID", region.getRegionId());
        // This runs even when useCacheLine is true. When false, buildConnectReq has already run
        // applyLineFilter, so excludes are merged and saved twice and these keys overwrite the
        // copied ones.
        applyLineFilterToMap(params, region, protocol);
        OkGo.<MultiConnectInfo>post(ApiUrls.secondaryApiUrl + "/line/connectmultiple")
                .upJson(JsonUtils.toJson(params))
                .tag(tag)
                .execute(new ResultCallback<MultiConnectInfo>() {
                    @Override
                    public void onError(Response<MultiConnectInfo> response) {
                        super.onError(response);
                        // No fallback at this level; retries happen only in connectMultipleRetry.
                        callback.onError(response);
                    }

                    @Override
                    public void onSuccess(Response<MultiConnectInfo> response) {
                        callback.onSuccess(response);
                    }
                });
    }

    public boolean isCurrentLine(LineInfo lineInfo) {
        return lineInfo != null && (this.connectInfo != null && lineInfo.id == this.connectInfo.lineID);
    }

    /**
     * Falls back to the current region, then the default. If both are null, region.isAuto() throws
     * NullPointerException.
     */
    public RegionList.Region resolveRegion(@Nullable RegionList.Region region, boolean validateAvailability) throws Exception {
        if (region == null) {
            region = LineManager.getInstance().getCurrentRegion();
        }

        if (region == null) {
            region = LineManager.getInstance().getAutoRegion();
        }

        // The inactive check fails a region only when validateAvailability is true and the region
        // is not auto. When that check does not throw, a non-auto, non-free region throws unless
        // isTrial() or isBanned() is true. Auto and free regions are returned.
        if (validateAvailability && !region.isAuto() && LineSelector.isRegionInactive(region)) {
            throw new Exception("The region is not found,change or select Smart location");
        } else if (!region.isAuto() && !region.isFree && !UserSession2.getInstance().isTrial() && !UserSession2.getInstance().isBanned()) {
            throw new Exception("Connect Failed,server not available at the moment");
        } else {
            return region;
        }
    }

    public void connectLineDefault(
            RegionList.Region region, ResultCallback<ConnectInfo> callback, Object tag
    ) {
        // A fresh pick: the line filter runs, and an auto region asks for a recommended line.
        connectLine(region, false, callback, tag);
    }

    /**
     * useCacheLine true skips line filtering, so available_line and exclude_line keep their
     * ConnectReq defaults. recommendedLine false leaves recommendLine as it was.
     */
    @NonNull
    private ConnectReq buildConnectReq(
            RegionList.Region region, boolean useCacheLine, String protocol,
            boolean includeRegionId, boolean recommendedLine
    ) {
        ConnectReq q = createConnectReq(protocol);
        // Only the fresh path touches LineSelector and LineExcludeCache; the cached path sends the
        // request without reading or saving excludes.
        if (!useCacheLine) {
            applyLineFilter(q, region, protocol);
        }
        if (includeRegionId) {
            q.regionID = region.getRegionId();
        }
        if (recommendedLine) {
            q.recommendLine = true;
        }
        return q;
    }

    @SuppressLint("CheckResult")
    public void disconnect() {
        // Nothing is sent when there is no connection.
        if (connectInfo == null) return;
        // lineID and session are read while building the request, so clearConnectInfo must stay
        // after it. The state is cleared at once without waiting for the reply.
        OkGo.<Object>post(ApiUrls.secondaryApiUrl + String.format(Locale.US, "/line/disconnect/%d", connectInfo.lineID))
                .params("boostSession", connectInfo.session)
                .execute(new AbsCallback<Object>() {
                    @Override
                    public void onSuccess(Response<Object> response) {
                    }

                    // The raw okhttp response is returned without reading its body, and onSuccess
                    // ignores it. No tag is set, so cancelRequests leaves this request running.
                    @Override
                    public Object convertResponse(okhttp3.Response response) throws Throwable {
                        return response;
                    }
                });
        clearConnectInfo();
    }

    /**
     * Connects regions one after another in list order. The list must be non-empty, because
     * regions.get(0) throws on an empty list.
     */
    public void connectAll(Object tag, List<RegionList.Region> list, ResultCallback<List<ConnectInfo>> callback) {
        // A new list collects one ConnectInfo per region, in list order.
        connectEach(tag, list, 0, callback, new ArrayList<ConnectInfo>());
    }

    private void connectEach(
            Object tag, List<RegionList.Region> regions, int idx,
            ResultCallback<List<ConnectInfo>> callback, List<ConnectInfo> results
    ) {
        // Each region's request starts only after the previous one succeeds, so N regions take N
        // sequential round trips.
        connectRegion(tag, regions.get(idx), new ResultCallback<ConnectInfo>() {
            public void onError(Response<ConnectInfo> response) {
                super.onError(response);
                // The first failure ends the chain. Results gathered so far are dropped, and the
                // error is rebuilt as a List-typed response.
                callback.onError(Response.error(response.isFromCache(), response.getRawCall(), response.getRawResponse(), response.getException()));
            }

            public void onSuccess(Response<ConnectInfo> response) {
                results.add(response.body());
                int nidx = idx + 1;
                // Example: with three regions at indexes 0, 1 and 2, the third success gives nidx
                // 3. That equals the size, so the list of three is delivered.
                if (nidx < regions.size()) {
                    connectEach(tag, regions, nidx, callback, results);
                } else {
                    // Only the body is set on this Response; the raw call and raw response are
                    // not.
                    Response<List<ConnectInfo>> completed = new Response<>();
                    completed.setBody(results);
                    callback.onSuccess(completed);
                }
            }
        });
    }

    /**
     * Three paths. Auto with trial goes through the default region, auto without trial uses the
     * free endpoint, and any other region uses connectregion. Each path retries at most once,
     * because the retry callback is wrapped and has no further fallback.
     */
    public void connectRegion(Object tag, RegionList.Region region, ResultCallback<ConnectInfo> callback) {
        if (region.isAuto()) {
            // Runs before every auto-region request, whether or not the user is on trial.
            LineChecker.getInstance().loadRecommendedLine();
            if (UserSession2.getInstance().isTrial()) {
                // The trial path ignores the passed region and connects LineManager's auto region
                // instead.
                getInstance().connectLineDefault(LineManager.getInstance().getAutoRegion(),
                        new ResultCallback<ConnectInfo>() {
                            public void onError(Response<ConnectInfo> response) {
                                super.onError(response);
                                int code = response.code();
                                String msg = response.message();
                                NetworkListener.ListenerHolder.getListener().onError(response.getException(), code, msg);
                                RegionList.Region betterServer = LineManager.getInstance().getAutoRegion();
                                // The retry reuses the cached line (useCacheLine true) on the
                                // default region.
                                getInstance().connectLine(
                                        betterServer, true, wrapCallback(callback), tag
                                );
                            }

                            public void onSuccess(Response<ConnectInfo> response) {
                                callback.onSuccess(response);
                            }
                        }, tag);
            } else {
                getInstance().connectFreeRegion(region, new ResultCallback<ConnectInfo>() {
                    public void onSuccess(Response<ConnectInfo> response) {
                        callback.onSuccess(response);
                    }

                    // Unlike the trial path, this retry stays on the region that was passed in.
                    public void onError(Response<ConnectInfo> response) {
                        super.onError(response);
                        int code = response.code();
                        String msg = response.message();

                        LineManager.getInstance().onConnectFailed();
                        NetworkListener.ListenerHolder.getListener().onError(response.getException(), code, msg);
                        // Retries the same region with the cached line after onConnectFailed.
                        getInstance().connectFree(region, true, wrapCallback(callback), tag);

                    }
                }, tag);
            }
        } else {
            getInstance().connectRegionWs(region, new ResultCallback<ConnectInfo>() {
                public void onError(Response<ConnectInfo> response) {
                    super.onError(response);
                    int code = response.code();
                    String msg = response.message();
                    boolean hasMessage = !TextUtils.isEmpty(msg);
                    // Only failure messages containing "Line" (case-sensitive) fall back. They
                    // switch the current region to the default and retry there on the free
                    // endpoint; any other failure goes straight to the caller.
                    if (hasMessage && msg.contains("Line")) {
                        RegionList.Region betterServer = LineManager.getInstance().getAutoRegion();
                        LineManager.getInstance().onConnectFailed();
                        NetworkListener.ListenerHolder.getListener().onError(response.getException(), code, msg);
                        // The auto region becomes the selected region before the retry is sent,
                        // and stays selected even if the retry fails.
                        LineManager.getInstance().selectRegion(betterServer);
                        getInstance().connectFree(
                                betterServer, true, wrapCallback(callback), tag
                        );
                    } else {
                        callback.onError(response);
                    }
                }

                public void onSuccess(Response<ConnectInfo> response) {
                    callback.onSuccess(response);
                }
            }, tag);
        }

    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    public boolean isProxyRunning() {
        // Asks LocalProxyManager directly and does not depend on connectInfo.
        return LocalProxyManager.isProxyRunning();
    }

    public boolean isGts() {
        // isGts, supportsBT and the is* checks all read connectInfo, so they return false after
        // disconnect or clearConnectInfo.
        ConnectInfo info = getConnectInfo();
        return info != null && info.isGts();
    }

    public boolean supportsBT() {
        return connectInfo != null && connectInfo.supportBT;
    }

    public void clearConnectInfo() {
        this.connectInfo = null;
    }

    public boolean isSs() {
        return connectInfo != null && connectInfo.isSs();
    }

    public boolean isTrojan() {
        return connectInfo != null && connectInfo.isTrojan();
    }

    public boolean isWs() {
        return connectInfo != null && connectInfo.isWs();
    }

    /**
     * Persisted map of region id to excluded line ids under the preference key "line_exclude",
     * loaded lazily on first use.
     */
    private static class LineExcludeCache {
        /**
         * Filled by getCache. saveExcludes edits the lists held in this map in place before
         * persisting the whole map.
         */
        private static Map<Integer, List<Integer>> cache;

        /**
         * Cached ids not already in the line set are appended to candidateIds. Ids the set already
         * holds are left as they are.
         */
        public static void applyExcludes(RegionList.Region region, LineSelector.LineSet lineSet) {
            // Example: cached [4, 9] with a set that already holds 4 appends only 9 to
            // candidateIds.
            List<Integer> excludes = getExcludes(region);
            if (excludes == null || excludes.isEmpty()) return;

            for (Integer lineId : excludes) {
                // Null ids are skipped.
                if (lineId == null) continue;
                if (!lineSet.containsId(lineId)) {
                    //also exclude bad servers if found
                    lineSet.candidateIds.add(lineId);
                }
            }
        }

        /**
         * If loadCache returns null the field stays null, so the next call tries to load again.
         */
        private static Map<Integer, List<Integer>> getCache() {
            if (cache != null) return cache;

            // Locks on ConnectManager.class, the same monitor getInstance uses.
            synchronized (ConnectManager.class) {
                if (cache == null) {
                    cache = loadCache();
                }
            }
            return cache;
        }

        /**
         * Ids now in goodIds are removed from the region's list, then the current candidates are
         * appended. The whole map is persisted after each call.
         */
        public static void saveExcludes(RegionList.Region region, LineSelector.LineSet lineSet) {
            if (region == null) return;
            Map<Integer, List<Integer>> cached = getCache();
            if (cached == null) {
                // A map built here is persisted but not kept in the static field, so the next
                // getCache reads it back from storage.
                cached = new HashMap<>();
            }

            List<Integer> cachedExcludes = cached.get(region.getRegionId());
            if (cachedExcludes == null) {
                cachedExcludes = new ArrayList<>();
            }

            // drop ids that are now known good
            if (!cachedExcludes.isEmpty()) {
                cachedExcludes.removeAll(lineSet.goodIds);
                // and the candidates, which are appended again below, so each id is kept once
                cachedExcludes.removeAll(lineSet.candidateIds);
            }

            // Example: stored [2, 4, 6], goodIds [4] and candidateIds [6, 8]. Removing the good
            // ids gives [2, 6], removing the candidates gives [2], and appending gives [2, 6, 8].
            cachedExcludes.addAll(lineSet.candidateIds);

            cached.put(region.getRegionId(), cachedExcludes);

            persistCache(cached);
        }

        /**
         * load cache from local storage
         *
         * @return nullable cache
         */
        private static @Nullable Map<Integer, List<Integer>> loadCache() {
            try {
                String json = PreferenceProvider2.getInstance().getString("line_exclude", "");
                // With no stored value this starts an empty map, which getCache keeps. Only a
                // failure in reading or parsing returns null.
                if (TextUtils.isEmpty(json)) {
                    return new HashMap<>();
                }
                return JsonUtils.fromJson(
                        json, new TypeToken<HashMap<Integer, List<Integer>>>() {
                        }.getType()
                );
            } catch (Throwable throwable) {
            }
            return null;
        }

        /**
         * Null when the region is null, the cache is missing or empty, or the region has no entry.
         */
        private static List<Integer> getExcludes(RegionList.Region region) {
            if (region == null) return null;
            Map<Integer, List<Integer>> cached = getCache();
            if (cached == null || cached.isEmpty()) return null;
            return cached.get(region.getRegionId());
        }

        /**
         * Write failures are logged and never thrown to the caller.
         */
        private static void persistCache(Map<Integer, List<Integer>> cached) {
            try {
                PreferenceProvider2.getInstance().putString("line_exclude", JsonUtils.toJson(cached));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call returns a new, empty Trace for one connect attempt.
     */
    public static Trace newTrace() {
        return new Trace();
    }

    /**
     * Gets the connect config of a region for VpnManager: several lines (connectmultiple) when the
     * Clash service is there or the user is in the always-multiple experiment, else one line through
     * connectRegion. The requests carry one tag, so cancelRequests stops them all.
     */
    public static void connect(RegionList.Region region, boolean hasClashService, Trace trace, ResponseObserver<ConnectResult> observer) {
        // getUserInfo() is dereferenced here, so it must return non-null.
        if (hasClashService || UserSession2.getInstance().getUserInfo().experiment_always_conn_multi) {
            // Each trace starts with the chosen path and the region name, for example
            // "multiple:<name>".
            trace.add("multiple:" + region.getName());
            // useCacheLine is false, so the line filter runs both in buildConnectReq and in
            // applyLineFilterToMap.
            getInstance().connectMultiple(TAG, region, false, new TraceCallback<MultiConnectInfo>(trace, observer));
        } else {
            trace.add("single:" + region.getName());
            getInstance().connectRegion(TAG, region, new TraceCallback<ConnectInfo>(trace, observer));
        }
    }

    public static void cancelRequests() {
        OkGo.getInstance().cancelTag(TAG);
    }

    /**
     * Adapts OkGo results to the observer. The bound T extends ConnectResult lets both ConnectInfo
     * and MultiConnectInfo bodies be passed on as ConnectResult.
     */
    private static class TraceCallback<T extends ConnectResult> extends ResultCallback<T> {
        private final Trace trace;
        private final ResponseObserver<ConnectResult> observer;

        TraceCallback(Trace trace, ResponseObserver<ConnectResult> observer) {
            this.trace = trace;
            this.observer = observer;
        }

        @Override
        public void onSuccess(Response<T> response) {
            trace.add("ok");
            // Only the final outcome is traced, because the retries inside connectRegion report
            // only through this callback. A single-path success reads "single:<name> > ok".
            observer.onNext(response.body());
        }

        @Override
        public void onError(Response<T> response) {
            trace.add("error " + response.code());
            // The trace holds the code of the final failure only, for example "single:<name> >
            // error 500".
            observer.onError(HttpException.ofResponse(response));
        }
    }

    /**
     * The steps one config request went through, for the connect report.
     */
    public static class Trace {
        private final StringBuilder path = new StringBuilder();

        /**
         * Synchronized together with getPath, so appends from callback threads and reads never
         * interleave.
         */
        synchronized void add(String step) {
            // Steps are joined with " > ": add("a") then add("b") gives "a > b", with no separator
            // before the first step.
            if (path.length() > 0) path.append(" > ");
            path.append(step);
        }

        public synchronized String getPath() {
            return path.toString();
        }
    }
}
