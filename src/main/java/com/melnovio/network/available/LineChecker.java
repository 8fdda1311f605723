/*
 * A singleton that probes lines, caches per-line results and checks connectivity over HTTP.
 * startTestGroup registers a named group with a pending count and starts one WebSocket or socket
 * detector per line. DetectEvents received through EventBus in onAvailableResult, on the main
 * thread, count the group down by tag until its callback fires. setAvailable, setPingResult and
 * setUdpingResult merge results into lineResults per line id, and applyResult copies them onto a
 * LineInfo. checkAvailableDelayed fetches a configured URL after a delay and reports 1, 0 or -1.
 * Failures, and recommendations saved within five minutes, mark lines as bad.
 */
package com.melnovio.network.available;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.melnovio.network.AppConfig;
import com.melnovio.network.ConnectManager;
import com.melnovio.network.available.entity.BaseDetector;
import com.melnovio.network.available.entity.DetectEvent;
import com.melnovio.network.available.entity.LineResult;
import com.melnovio.network.available.entity.NetworkBinder;
import com.melnovio.network.available.entity.SocketLineDetector;
import com.melnovio.network.available.entity.TimedValue;
import com.melnovio.network.available.entity.UdpingResult;
import com.melnovio.network.available.entity.WebSocketDetector;
import com.melnovio.network.available.ping.PingBean;
import com.melnovio.network.available.ping.PingManager;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.functions.Cancellable;
import com.melnovio.network.functions.CompositeDisposable;

import app.executor.ThreadHelper;
import app.proxy.LocalProxyManager;
import regions.DeprecatedMarker;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * LineChecker 线路检测
 * 1. 网络可用性检测
 * 2. Socket检测线路
 * 3. Ws检测线路
 * 4. 推荐线路存储
 */
public class LineChecker {
    private static final int KEEP_ALIVE_SECONDS = 10;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Used as the delay before the connectivity check and returned by getTimeoutMs; no HTTP
     * timeout here uses it.
     */
    public static final int TIMEOUT_MS = 2000;
    /**
     * Pool sizes scale with cores; with 4 cores there are 5 core threads. The queue is unbounded,
     * so no threads beyond the core count are added.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile LineChecker instance;
    /**
     * Preference key whose value is a JSON TimedValue holding a line id and the time it was saved.
     */
    private final String recommendTimeKey = "SHARES_KEY_RECOMMEND_TIME";
    final String tag = getClass().getSimpleName();
    /**
     * One LineResult per line id, filled field by field by the three set methods and emptied by
     * clearResults.
     */
    private ConcurrentHashMap<Integer, LineResult> lineResults = new ConcurrentHashMap<>();
    private OkHttpClient httpClient, shortClient;
    private ExecutorService pingExecutor;
    /**
     * An entry exists while its group still has pending lines, and it blocks a new group with the
     * same key.
     */
    private Map<String, PingGroup> groupTasks;
    private List<BaseDetector> lineTasks;
    /**
     * Filled from two places: a recommendation saved within five minutes, and the connected line
     * when the check fails. Nothing shown removes ids.
     */
    private List<Integer> badLineIds;

    /**
     * Registering here, once per singleton, is what routes DetectEvents to onAvailableResult.
     */
    private LineChecker() {
        EventBus.getDefault().register(this);
        LinkedBlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>();
        ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "PingTask #" + mCount.getAndIncrement());
            }
        };
        // The queue is unbounded, so no task is dropped: a dropped detector would never report,
        // and its group would never complete.
        pingExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

        groupTasks = new ConcurrentHashMap<>();
        lineTasks = new CopyOnWriteArrayList<>();
        badLineIds = new CopyOnWriteArrayList<>();
    }

    // Add line detector task logic
    private void startLineTask(String key, LineInfo info) {
        BaseDetector detector;

        // WebSocket detector when the line supports it, socket detector otherwise

        if (info.supportWs() && !TextUtils.isEmpty(info.sswURL)) {
            detector = new WebSocketDetector(info, key, getShortClient());
        } else {
            detector = new SocketLineDetector(info, key, pingExecutor);
        }
        // Started before it is tracked, so stopAllDetectors can only stop detectors that were
        // already added.
        detector.start();
        lineTasks.add(detector);
    }

    private static class PingGroup {
        List<LineInfo> lines;
        PingManager.PingCallback callback;
        /**
         * Starts at the line count, and markLineDone lowers it once per event with the group's
         * tag.
         */
        int pendingCount;

        PingGroup(List<LineInfo> lines, PingManager.PingCallback callback, int pendingCount) {
            this.lines = lines;
            this.callback = callback;
            this.pendingCount = pendingCount;
        }
    }

    public static LineChecker getInstance() {
        if (instance == null) {
            synchronized (LineChecker.class) {
                if (instance == null) {
                    instance = new LineChecker();
                }
            }
        }
        return instance;
    }

    /**
     * Built lazily and then shared by every WebSocket detector, with 2-second connect and read
     * timeouts.
     */
    private OkHttpClient getShortClient() {
        if (shortClient == null) {
            shortClient = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build();
        }
        return shortClient;
    }

    // Mark a line as completed, eventually trigger group completion callback

    private void markLineDone(DetectEvent event) {

        PingGroup group = groupTasks.get(event.tag);
        if (group != null) {
            group.pendingCount--;
            if (group.pendingCount == 0) {
                if (group.callback != null) {
                    group.callback.onComplete();
                }
                groupTasks.remove(event.tag);
            }
        } else {
            groupTasks.remove(event.tag);
        }
    }

    // Stop and clean up all tasks

    public void stopAllDetectors() {
        for (BaseDetector task : lineTasks) {
            if (task != null) task.stop();
        }
        lineTasks.clear();
        groupTasks.clear();
    }

    @Deprecated
    public void setLegacyListener(DeprecatedMarker analyticsListener) {
    }

    // Load recommended line, determine if in a cooldown period, if not cooled down, add it to the bad line list

    public void loadRecommendedLine() {
        String json = (String) PreferenceUtils.get(recommendTimeKey, "");
        TimedValue timedValue = JsonUtils.fromJson(json, TimedValue.class);
        if (timedValue != null) {
            LogUtils.i("last recommendLine ip is => " + timedValue.value);
            // 将推荐线路记到5分钟的缓存中
            if (System.currentTimeMillis() - timedValue.time < 5 * 60 * 1000) {
                badLineIds.add(timedValue.value);
                LogUtils.w("add  " + timedValue.value + " to bad lines");
            }
        }
    }

    // Apply cached detection results to a LineInfo object

    public void applyResult(LineInfo info) {
        if (info == null) {
            return;
        }
        LineResult result = lineResults.get(info.id);
        if (result != null) {
            info.getQuality().setLossRate(result.lost);
            info.getQuality().setAlive(result.pingSuccess);
            info.getQuality().setAvgRttMs(result.avgRttMs);
            info.getQuality().setAvailable(result.available);
            info.getQuality().setUdpStats(result.result);
            info.getQuality().setCached(true);
        }
    }

    @NonNull
    protected OkHttpClient createHttpClient() {

        // Rebuilt on every call and kept in httpClient. Below Android N, or when isGts, it
        // connects directly; otherwise it goes through the local SOCKS proxy.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ConnectManager.getInstance().isGts()) {
            return httpClient
                    = builder.build()
            ;
        }
        LogUtils.i("support vpn");

        return this.httpClient
                = builder
                .proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(LocalProxyManager.getLocalProxyHost(), LocalProxyManager.getLocalPort())))
                .build()
        ;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAvailableResult(DetectEvent event) {

        markLineDone(event);
        // Counted down before removal; the detector itself is found by the event's detector
        // reference.
        lineTasks.remove(event.detector);
    }

    /**
     * Get-or-create then put, so the available code, ping and udping results of one line build up
     * in a single LineResult.
     */
    public void setAvailable(int lineId, int code) {
        LineResult result = lineResults.get(lineId);
        if (result == null) {
            result = new LineResult();
        }
        result.available = code;
        lineResults.put(lineId, result);
    }

    public void setPingResult(int lineId, PingBean bean) {
        LineResult result = lineResults.get(lineId);
        if (result == null) {
            result = new LineResult();
        }
        // The average RTT is narrowed to int before storing.
        result.avgRttMs = (int) bean.getRttAvg();
        result.lost = bean.getLossRate();
        result.pingSuccess = bean.isSuccess();
        result.address = bean.getAddress();
        result.ip = bean.getIp();
        lineResults.put(lineId, result);
    }

    public void setUdpingResult(int lineId, UdpingResult udpingResult) {
        LineResult result = lineResults.get(lineId);
        if (result == null) {
            result = new LineResult();
        }
        result.result = udpingResult;
        lineResults.put(lineId, result);
    }

    /**
     * Read back by loadRecommendedLine, which treats the line as bad for five minutes after this
     * call.
     */
    public void saveRecommendedLine(int lineId) {
        LogUtils.i("recommend");
        PreferenceUtils.put(recommendTimeKey, JsonUtils.toJson(new TimedValue(lineId, System.currentTimeMillis())));
    }

    public void startTestGroup(@NonNull String key, List<LineInfo> lines, PingManager.PingCallback callback) {
        // Skipped while the proxy runs in isGts mode, for an empty list, or while an unfinished
        // group has the same name.
        if (ConnectManager.getInstance().isProxyRunning() && ConnectManager.getInstance().isGts()) {
            LogUtils.w(tag, "startTestGroup but is Connected");
            return;
        }
        if (CollectionUtils.isEmpty(lines)) {
            LogUtils.w(tag, "startTestGroup but Lines is empty groupName = " + key);
            return;
        }
        if (groupTasks.get(key) != null) {
            LogUtils.w(tag, String.format("startTestGroup same groupName %s not finish ", key));
            return;
        }
        LogUtils.i(tag, String.format("startTestGroup groupName %s ping size = %d ", key, lines.size()));
        // Every line gets exactly one task below, so the count matches the number of events
        // expected.
        groupTasks.put(key, new PingGroup(lines, callback, lines.size()));

        List<LineInfo> delayedLines = new ArrayList<>();

        // Lines without a result are started first, and lines already measured follow.
        for (LineInfo line : lines) {
            if (!line.getQuality().hasResult()) {
                // 未检测过的线路先探测
                startLineTask(key, line);
            } else {
                // 如果已检测过的线路, 则先放着
                delayedLines.add(line);
            }
        }

        // 后探测已探测过的线路
        for (LineInfo line : delayedLines) {
            startLineTask(key, line);
        }
    }

    public void startAllLines(List<LineInfo> lines, PingManager.PingCallback callback) {
        // Uses a fixed key, so a second call while the first group is still pending is ignored.
        startTestGroup("allLines", lines, callback);
    }

    private void runCheck(CompositeDisposable disposable, CheckCallback callback) {
        runConnectCheck(disposable, callback);
    }

    // Run the user connectivity check

    private void runConnectCheck(CompositeDisposable disposable, CheckCallback callback) {
        // This return comes before the try, so the GTS bypass in finally does not run for it.
        if (disposable.isDisposed()) {
            LogUtils.d("The check is disposed");
            return;
        }
        String url = AppConfig.getInstance().getAppInfo().connect_check_url;
        try {
            // On restricted API below Android N the check reports -1 and the finally block still
            // runs.
            if (AppUtils.isApiRestricted() && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (callback != null) {
                    LogUtils.i("api not allow ignore ");
                    callback.onResult(-1, "api not allow ignore", 0, "0");
                }
                return;
            }
            OkHttpClient httpClient = createHttpClient();
            // Asking for the identity encoding keeps OkHttp from transparently requesting and
            // unzipping gzip, so the lengths read below refer to the plain body.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Accept-Encoding", "identity")
                    .get()
                    .build();
            if (disposable.isDisposed()) {
                LogUtils.d("The check|request is disposed");
                return;
            }
            final Call call = httpClient.newCall(request);
            // Registering the call lets disposing the composite cancel the request in flight;
            // execute then throws, and the catch sees the disposal.
            disposable.add(new CallDisposable(call));
            // Blocks the calling thread until the response or a failure arrives.
            Response response = call.execute();
            LogUtils.i("response = " + response);
            if (disposable.isDisposed()) {
                LogUtils.d("The check|response is disposed");
                response.close();
                return;
            }
            String length = "";
            // 方案一：networkResponse != null 表示响应来自网络, 从中取 Content-Length
            if (response.networkResponse() != null) {
                length = response.networkResponse().header("Content-Length");
            }

            // 方案二：取 body 的长度
            if (TextUtils.isEmpty(length)) {
                if (response.body() != null) {
                    // Reads the whole body as text and counts characters, used when no network
                    // Content-Length header is present.
                    length = String.valueOf(response.body().string().length());
                }
            }


            // Example: request sent at 1000 ms and response received at 1180 ms gives a latency of
            // 180.
            final long latency = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
            response.close();
            LogUtils.i("connect google success");
            if (callback != null) {
                callback.onResult(1, null, latency, length);
            }
        } catch (Exception e) {
            LogUtils.w("checkNet Exception error = > " + e);
            // A failure caused by disposal marks no line bad and sends no callback.
            if (disposable.isDisposed()) {
                LogUtils.d("The check|error is disposed");
                return;
            }
            // The line connected at the time of failure is added to the bad list, with repeats
            // allowed.
            if(ConnectManager.getInstance().getConnectInfo() != null) {
                int id = ConnectManager.getInstance().getConnectInfo().getLineId();
                LogUtils.w("add bad line id = > " + id);
                badLineIds.add(id);
            }
            if (callback != null) {
                callback.onResult(0, e.getMessage(), 0, "0");
            }
        }finally {
            LogUtils.i("check available finally set GtsBypass");
            // Runs after success, failure and skip alike, whenever the proxy runs in GTS mode.
            if (ConnectManager.getInstance().isProxyRunning() && ConnectManager.getInstance().isGts()) {
                NetworkBinder.getInstance().bypassProcessNetwork();
            }
        }
    }

    public void checkAvailableDelayed(CompositeDisposable disposable, CheckCallback callback) {
        // Waits TIMEOUT_MS (2000 ms) before running the blocking check on the ThreadHelper thread.
        ThreadHelper.executeDelayed(() -> runCheck(disposable, callback), TIMEOUT_MS);
    }

    /**
     * Adapts an OkHttp Call to Cancellable so the check's CompositeDisposable can cancel it.
     */
    private static class CallDisposable implements Cancellable {
        private final Call call;

        private CallDisposable(Call call) {
            this.call = call;
        }

        @Override
        public boolean isCancelled() {
            return call.isCanceled();
        }

        @Override
        public void cancel() {
            call.cancel();
        }
    }

    public void clearResults() {
        lineResults.clear();
    }

    public int getTimeoutMs() {
        return TIMEOUT_MS;
    }

    /**
     * Get the detection result for a given line ID
     */
    public LineResult getLineResult(int lineId) {
        return lineResults.get(lineId);
    }

    /**
     * Returns true if the given line is marked as bad, false otherwise
     */
    public boolean isBadLine(int lineId) {
        return badLineIds.contains(lineId);
    }

    // Callback for the connectivity check
    public interface CheckCallback {
        /**
         * availableCode is 1 on success, 0 on failure and -1 when skipped. contentLength carries
         * the response length as text, or "0" on failure or skip.
         */
        void onResult(int availableCode, String error, long latency, String contentLength);
    }
}
