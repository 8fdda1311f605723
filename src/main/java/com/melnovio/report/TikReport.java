/*
 * Central singleton of the reporting package. It hands out one lazily created builder per report
 * kind, plus one ad builder per key, fills the common fields every report carries, and uploads any
 * builder that holds data and is started. Each upload is one LogsBean tagged with the builder's
 * store. Connection-log uploads that fail are appended to a list kept as JSON in preferences; each
 * later successful upload triggers a batch resend, and entries are removed once that batch is
 * answered. Builders usually reach the upload through snapshotBuilder, which returns a ReportTask
 * whose send reports a detached copy.
 */
package com.melnovio.report;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.DeviceIdUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.ScreenUtils;
import com.google.gson.reflect.TypeToken;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession;
import com.melnovio.network.UserSession2;
import com.melnovio.network.api.NetworkConstants;
import com.melnovio.network.api.SpeedApiImpl;
import com.melnovio.network.api.base.BaseResponse;
import com.melnovio.network.entity.report.LogsBean;
import com.melnovio.network.functions.ResponseObservers;
import com.melnovio.network.functions.ResponseObserver;
import com.melnovio.utils.LocaleUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TikReport {
    /**
     * Store names passed to uploads. Each builder sets one through setStore, for example
     * ANDROID_ERROR_STORE in ErrorBuilder.start.
     */
    static final String TEST_LOG_STORE = "test-log";
    //log接口store
    static final String CONNECT_LOG_STORE = "client_connect_log";
    static final String CLIENT_LOG_STORE = "client_log";
    //流量接口store
    static final String BANDWIDTH_STORE = "client_bandwidth";
    static final String CHECK_VPN_STORE = "client_check_vpn";
    //打包逻辑store
    static final String PACKAGE_STORE = "client_package";
    static final String AD_STORE = "client_ad";
    static final String AD_USER_EXP_STORE = "client_ad_user_exp";
    static final String ANDROID_ERROR_STORE = "android_error_log";
    static final String FEEDBACK_STORE = "client_feedback";

    private static volatile TikReport instance;
    private PingBuilder pingBuilder;
    private LiveCheckBuilder liveCheckBuilder;
    private ConnectBuilder connectBuilder;
    private PackageBuilder packageBuilder;
    private TrafficBuilder trafficBuilder;
    private ErrorBuilder errorBuilder;
    private AdBuilder adShowBuilder;
    private Map<String, AdBuilder> adBuilders;
    private AdClickBuilder adClickBuilder;
    private FeedbackBuilder feedbackBuilder;

    private final String errorLogKey = "key_error_log";
    /**
     * Connection logs whose upload failed, mirrored as JSON under errorLogKey so they survive a
     * restart.
     */
    private List<LogsBean> errorLogs;

    private TestBuilder testBuilder;
    private DataBuilder pendingBuilder;
    private HashMap<String, Boolean> flags;

    private TikReport() {
        Type type = new TypeToken<ArrayList<LogsBean>>() {
        }.getType();

        // The saved list is read back on construction; if parsing gives null, an empty list is
        // used instead.
        String json = PreferenceUtils.get(errorLogKey, "");
        errorLogs = JsonUtils.fromJson(json, type);
        if (errorLogs == null) {
            errorLogs = new ArrayList<>();
        } else {
            //没用的删除
            Iterator<LogsBean> iterator = errorLogs.iterator();
            while (iterator.hasNext()) {
                LogsBean next = iterator.next();
                // Null entries are skipped and stay in the list. Every non-null entry whose store
                // is not the connection log is dropped.
                if (next == null) {
                    continue;
                }
                String store = next.getStore();
                if (!CONNECT_LOG_STORE.equals(store)) {
                    LogUtils.d("remove logbean store is = " + store);
                    iterator.remove();
                }
            }
        }
        flags = new HashMap<>();
    }

    public static TikReport getInstance() {
        if (instance == null) {
            synchronized (TikReport.class) {
                if (instance == null) {
                    instance = new TikReport();
                }
            }
        }
        return instance;
    }

    /**
     * Ready means non-null, holding at least one entry and started; all three must hold.
     */
    private static boolean isBuilderReady(DataBuilder dataBuilder) {
        return dataBuilder != null && dataBuilder.isDataNotEmpty() && dataBuilder.isStart();
    }

    private static void reportIfValid(DataBuilder builder) {
        if (!isBuilderReady(builder)) {
            // A builder that fails the check has its started flag cleared, except a PingBuilder,
            // which keeps its flag. Neither is uploaded.
            if (!(builder instanceof PingBuilder)) {
                builder.setStart(false);
                LogUtils.i("report but builder not valid = " + builder);
            }
            return;
        }
        // The flag is cleared before sending, so reporting the same builder again without
        // restarting it is rejected.
        builder.setStart(false);
        LogsBean log = toLogBean(builder.getMap());
        log.setStore(builder.getStore());
        sendLogOnce(log);
    }

    private static LogsBean toLogBean(Map<String, String> map) {
        return new ReportContent(map).getLog();
    }

    /**
     * sendCount counts earlier attempts. A failed upload to any other store retries with sendCount
     * 1, 2 and 3 and then stops, which gives four attempts in all.
     */
    private static void sendLog(LogsBean log, int sendCount) {
        String store = log.getStore();
        // Collections.singleton wraps the one log as a single-element batch.
        SpeedApiImpl.getDefault().uploadLogs(Collections.singleton(log), store, new ResponseObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse data) {
                // the server is reachable again: the connect logs queued on failure go now
                getInstance().autoReportErrorLogs();
            }

            @Override
            public void onError(Throwable e) {
                // Failed connection logs are not retried here. They are cached and wait for the
                // next successful upload to resend them.
                if (CONNECT_LOG_STORE.equals(store)) {
                    getInstance().cacheErrorLog(log);
                    LogUtils.w("report error store is = > " + store);
                } else if (sendCount < 3) {
                    sendLog(log, sendCount + 1);
                }
            }
        });
    }

    private static void sendLogOnce(LogsBean log) {
        sendLog(log, 0);
    }

    private String getCountryCode() {
        String countryCode = AppConfig.getInstance().getIpInfo().getCountry_code();
        // A blank country code, or "unknown" in any letter case, falls back to the system country;
        // for example, "UNKNOWN" gives the locale's country.
        if (TextUtils.isEmpty(countryCode) || "unknown".equalsIgnoreCase(countryCode)) {
            countryCode = LocaleUtils.getSystemCountry();
        }
        return countryCode;
    }

    /**
     * A null builder is ignored. An Exception from the check or the upload setup is printed, not
     * thrown.
     */
    public static void report(DataBuilder dataBuilder) {
        if (dataBuilder == null) {
            return;
        }
        try {
            reportIfValid(dataBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearErrorLogs(List<LogsBean> sent) throws Exception {
        // Only the entries of the batch that was uploaded are removed, so logs cached while it was
        // in flight stay; the stored value is reset when nothing remains.
        errorLogs.removeAll(sent);
        PreferenceUtils.put(errorLogKey, errorLogs.isEmpty() ? "" : JsonUtils.toJson(errorLogs));
    }

    private void cacheErrorLog(LogsBean log) {
        // Each failure rewrites the whole list to preferences.
        errorLogs.add(log);
        PreferenceUtils.put(errorLogKey, JsonUtils.toJson(errorLogs));
    }

    @Deprecated
    TikReport setPendingBuilder(DataBuilder pendingBuilder) {
        this.pendingBuilder = pendingBuilder;
        return instance;
    }

    public TestBuilder getTestBuilder() {
        if (testBuilder == null) {
            testBuilder = new TestBuilder();
        }
        return testBuilder;
    }

    public TrafficBuilder getTrafficBuilder() {
        if (trafficBuilder == null) {
            trafficBuilder = new TrafficBuilder();
        }
        return trafficBuilder;
    }

    public AdBuilder getAdBuilder(String key) {
        if (adBuilders == null) {
            adBuilders = new ConcurrentHashMap<>();
        }
        // Each key keeps its own builder, so repeated calls with one key return the same instance.
        AdBuilder dataBuilder = adBuilders.get(key);
        if (dataBuilder == null) {
            dataBuilder = new AdBuilder();
            adBuilders.put(key, dataBuilder);
        }
        return dataBuilder;
    }

    public AdClickBuilder getAdClickBuilder() {
        if (adClickBuilder == null) {
            adClickBuilder = new AdClickBuilder();
        }
        return adClickBuilder;
    }

    ReportTask snapshotBuilder(DataBuilder builder) {
        // The snapshot is taken before the flag is cleared, so it keeps the started state, while
        // the live builder must be started again before its next report.
        DataBuilder snapshot = builder.takeSnapshot();
        builder.setStart(false);
        if (snapshot != null) {
            return new SnapshotTask(snapshot);
        }
        return SkipTask.SKIP;
    }

    public ConnectBuilder getConnectBuilder() {
        if (connectBuilder == null) {
            connectBuilder = new ConnectBuilder();
        }
        return connectBuilder;
    }

    public ErrorBuilder getErrorBuilder() {
        if (errorBuilder == null) {
            errorBuilder = new ErrorBuilder();
        }
        return errorBuilder;
    }

    public AdBuilder getAdShowBuilder() {
        // Creation happens under the singleton's lock, so concurrent callers get one shared ad
        // show builder.
        synchronized (this) {
            if (adShowBuilder == null) {
                adShowBuilder = new AdBuilder();
            }
            return adShowBuilder;
        }
    }

    @SuppressLint("CheckResult")
    public void autoReportErrorLogs() {
        if (errorLogs.isEmpty()) {
            return;
        }
        LogUtils.w("failAutoReport", "errorLogs size = " + errorLogs.size());
        // The upload sends a copy, and clearErrorLogs removes exactly that copy's entries when the
        // response observer receives data.
        List<LogsBean> sent = new ArrayList<>(errorLogs);
        SpeedApiImpl.getDefault()
                .uploadLogs(sent, CONNECT_LOG_STORE, ResponseObservers.create(data -> clearErrorLogs(sent)));
    }

    public FeedbackBuilder getFeedbackBuilder() {
        if (feedbackBuilder == null) {
            feedbackBuilder = new FeedbackBuilder();
        }
        return feedbackBuilder;
    }

    public LiveCheckBuilder getLiveCheckBuilder() {
        if (liveCheckBuilder == null) {
            liveCheckBuilder = new LiveCheckBuilder();
        }
        return liveCheckBuilder;
    }

    public PackageBuilder getPackageBuilder() {
        if (packageBuilder == null) {
            packageBuilder = new PackageBuilder();
        }
        return packageBuilder;
    }

    @Deprecated
    public PingBuilder getPingBuilder() {
        if (pingBuilder == null) {
            pingBuilder = new PingBuilder();
        }
        return pingBuilder;
    }

    public void putCommonParams(Map<String, String> map) {
        UserSession userSession = UserSession2.getInstance();
        // isVIP is "1" for a trial session and "0" otherwise; nickName is sent only when the
        // account email is non-empty.
        if (userSession.isTrial()) {
            map.put("isVIP", "1");
        } else {
            map.put("isVIP", "0");
        }
        String nickName = userSession.getUserInfo().email;
        if (!TextUtils.isEmpty(nickName)) {
            map.put("nickName", nickName);
        }
        map.put("userId", String.valueOf(userSession.getUserId()));
        map.put("appVersion", AppUtils.getAppVersion(FobApp.getAppContext()));
        map.put("device", NetworkConstants.DEVICE);
        map.put("model", AppUtils.getModel());
        map.put("hardWare", AppUtils.getHardware());
        map.put("oSBrand", AppUtils.getOsBrand());
        map.put("osVersion", AppUtils.getOsVersion());
        map.put("network", AppUtils.getNetworkType(FobApp.getAppContext()));
        map.put("mac", MacInfo.getInstance().mac);
        map.put("channel", AppUtils.getChannel());
        map.put("region", getCountryCode());
        map.put("screen", ScreenUtils.getScreenWidth(FobApp.getAppContext()) + "x" + ScreenUtils.getScreenHeight(FobApp.getAppContext()));
        map.put("uuid", DeviceIdUtils.getUuid(FobApp.getAppContext()));
        map.put("bundleId", AppUtils.getBundleId());
        // Unix time in whole seconds; for example, 12345678 ms becomes "12345".
        map.put("__time__", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("local_ip", AppConfig.getInstance().getIpInfo().getIp());
    }

    @Deprecated
    public void reportPending() {
        // The clone is made before the pending builder's flag is cleared, so the copy is still
        // started. Because clone is shallow, both share one map.
        DataBuilder clone = pendingBuilder;
        if (clone == null) {
            return;
        }
        try {
            clone = clone.clone();
            pendingBuilder.setStart(false);
            reportIfValid(clone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportShowFail(String errorCode, String reason) {
        // Builds and sends right away instead of returning the task to the caller.
        getAdShowBuilder().startShowFail(errorCode, reason).build().send();
    }

    void setFlag(String key) {
        flags.put(key, true);
    }

    /**
     * Only presence is tested. setFlag always stores true, and neither method can unset a key.
     */
    boolean isFlagged(String key) {
        return flags.containsKey(key);
    }

    /**
     * Holds a detached DataBuilder and reports it when send is called.
     */
    private static class SnapshotTask implements ReportTask {
        private final DataBuilder snapshot;

        private SnapshotTask(DataBuilder snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public void send() {
            TikReport.report(snapshot);
        }
    }

    private static class SkipTask implements ReportTask {
        /**
         * Shared instance that prints a notice to standard error instead of uploading.
         */
        public static final ReportTask SKIP = new SkipTask();

        @Override
        public void send() {
            System.err.println("Skip report");
        }
    }

    public static class ErrorBuilder extends DataBuilder {
        public ReportTask build() {
            // Both parts reduce to the started flag. A builder that was not started has its data
            // cleared, so its snapshot is empty and report rejects it.
            if ((isDataEmpty() || !isStart())
                    && !isStart()) {
                clearData();
                LogUtils.w("Error Report is not started");
            }
            return getInstance().snapshotBuilder(this);
        }

        /**
         * Each start wipes earlier entries, sets the error store and the flag, then adds the
         * common fields, so setError must come after start.
         */
        public ErrorBuilder start() {
            //clear
            clearData();
            setStore(ANDROID_ERROR_STORE);
            setStart(true);
            putCommon();
            return this;
        }

        public ErrorBuilder setError(String error) {
            putData("error", error);
            return this;
        }
    }
}
