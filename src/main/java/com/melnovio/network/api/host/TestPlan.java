/*
 * Runs network probes through one dedicated OkHttpClient: an IP-info query that confirms
 * connectivity, per-address latency probes for a resolved host, and connectivity tests of
 * candidate site URLs, reporting each outcome to a HostService listener and switching the active
 * URL in ApiUrls on success. Probes use either asynchronous OkHttp enqueue with callbacks on
 * OkHttp threads, or ObservableHttp, which runs a blocking request when subscribed and is composed
 * with RxJava. When the IP query fails, retryWithFallback tests the candidate targets and answers
 * whether any responded. Shared state is a latency map guarded by the instance lock, a concurrent
 * map of pending probe times, atomic flags that stop overlapping queries, and Disposable slots
 * that are swapped and then disposed so a new round cancels the previous one. setListener needs to
 * be called before observeConnected, the fallback test and the speed test, because those paths
 * call the listener without a null check.
 */
package com.melnovio.network.api.host;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.proxy.LocalProxyManager;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.JsonUtils;
import com.melnovio.network.api.ApiEndpoint;
import com.melnovio.network.api.DnsManager;
import com.melnovio.network.api.NetworkClient;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.error.HttpException;
import com.melnovio.network.entity.app.IpInfo;
import com.melnovio.network.AppConfig;
import com.melnovio.network.NetworkListener;
import com.melnovio.network.functions.StringConverter;

import io.reactivex.Observable;
import io.reactivex.ObservableConverter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleConverter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.DeferredScalarDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.InjectInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络测试计划：DNS IP 探测与站点连通性测试
 */
public class TestPlan implements ConnectionState {
    /**
     * Built once in the constructor and shared by every probe in this class, so all probes use the
     * same timeouts and pool settings.
     */
    private final OkHttpClient client;
    /**
     * Milliseconds of the last successful probe per address. It is written from OkHttp callback
     * threads, so writes and the reads in filterAndTest take the instance lock.
     */
    private final Map<InetAddress, Integer> latencies = new HashMap<>();
    /**
     * Start time of each address probe still in flight. Both callbacks remove the entry, so the
     * 10-second skip only covers a probe that is still outstanding. A probe hanging longer than 10
     * s can be started again.
     */
    private final Map<InetAddress, Long> pendingTimes =
            new ConcurrentHashMap<>();
    /**
     * 10,000 ms: the least gap between two accepted startUrlSpeedTest runs.
     */
    private final long minIntervalMillis = TimeUnit.SECONDS.toMillis(10);
    /**
     * Cleared by the first accepted startUrlSpeedTest, so only that run gets testIp true and can
     * report a disconnect.
     */
    private final AtomicBoolean firstRun = new AtomicBoolean(true);
    /**
     * Set by requestIpInfo once both early checks pass, and cleared in that chain's doFinally.
     * While it is set, other callers get FALSE.
     */
    private final AtomicBoolean ipQuerying = new AtomicBoolean(false);
    /**
     * Keeps startIpCheck to one query at a time. It is cleared in the doFinally of that query's
     * chain.
     */
    private final AtomicBoolean ipProcessing = new AtomicBoolean(false);

    /**
     * Receives every result. Callbacks arrive on OkHttp dispatcher threads or Rx io threads, not
     * on the thread that started the test.
     */
    private HostService listener;
    /**
     * Counts speed tests that actually started. Runs rejected by the interval or proxy checks are
     * not counted.
     */
    private int runCount;
    /**
     * Set when a speed test starts, not when it ends. It drives both the 10-second gap and
     * getLastCheckTime.
     */
    private long lastRunTime;
    /**
     * Time of the last accepted startIpCheck. It enforces a 3-minute gap between checks.
     */
    private long lastIpCheckTime = 0;
    /**
     * -1 until a speed test records its first success. After that it holds the time from the run's
     * start to that success.
     */
    private long lastLatency = -1;

    /**
     * One 3-second window shared by onAppBack and onConnect, so a trigger of either kind inside
     * the window drops the other.
     */
    private long lastBackTime = 0;

    private Disposable testDisposable;     // 总站点网络测试
    private Disposable retryDisposable;    // 重试网络测试
    private Disposable ipDisposable;       // IP 信息查询
    /**
     * Replaced on every accepted startUrlSpeedTest. The previous run is disposed first, which also
     * runs its doFinally.
     */
    private Disposable speedDisposable;    // 站点测试

    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A pool with zero idle connections and a 100 ms keep-alive keeps connections from being
     * reused, so each probe pays its own connect time. Each phase has a 5 s timeout, with no retry
     * on connection failure and no cache, so a dead route shows up as a failure instead of being
     * hidden.
     */
    public TestPlan() {
        ConnectionPool connectionPool = new ConnectionPool(0, 100, TimeUnit.MILLISECONDS);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .cache(null);
        // The client is built from the builder this call returns, on top of the settings chosen
        // above.
        builder = NetworkClient.configureBuilder(builder);
        InjectInterceptor.applyTo(builder, ApiUrls.primaryUrl);
        this.client = builder.build();
    }

    /**
     * Not synchronized: the field is read from several threads, so set it before any test starts.
     */
    public void setListener(HostService listener) {
        this.listener = listener;
    }

    @Override
    public int getRunCount() {
        return runCount;
    }

    /**
     * Leaves every counter, timestamp and flag unchanged.
     */
    @Override
    public void reset() {
        // pass
    }

    @Override
    public long getLastLatency() {
        return lastLatency;
    }

    @Override
    public long getLastCheckTime() {
        return lastRunTime;
    }

    /**
     * IP 信息测试探测，入口之一：App 切换到后台
     */
    public void onAppBack() {
        // Goes through the 3-second throttle. The resulting Single is subscribed and its outcome
        // discarded.
        throttledIpRequest(TestReason.BackApp);
    }

    /**
     * Synchronized so the check and update of lastBackTime happen as one step. With calls at
     * 10,000 and 12,000 ms the second is dropped, and a call at 13,000 ms is also dropped because
     * the gap must exceed 3000. The Disposable from as() is discarded, so the query cannot be
     * cancelled from here.
     */
    private synchronized void throttledIpRequest(TestReason reason) {
        if (System.currentTimeMillis() - lastBackTime > 3000) {
            lastBackTime = System.currentTimeMillis();
            requestIpInfo(reason).as(SubscribeIgnoreTransformer.newIgnoreTransformer());
        }
    }

    /**
     * Unlike onConnect this has no 3-second throttle. The caller must subscribe: ipQuerying is
     * cleared only in doFinally of a subscribed chain, so an unsubscribed Single leaves it set and
     * later calls get FALSE.
     */
    @Override
    public Single<Boolean> observeConnected() {
        return requestIpInfo(TestReason.Connect);
    }

    /**
     * The working-host and enabled checks return TRUE before the query flag is touched, so those early
     * exits never leave it set. While another query holds the flag, FALSE is returned.
     */
    private Single<Boolean> requestIpInfo(TestReason reason) {
        long now = System.currentTimeMillis();

        long bestUrlTimestamp = ApiUrls.bestUrlTimestamp;

        String currentBestHost = ApiUrls.getCurrentUrl();

        // A host the listener already reports as working counts as connected, and no request is
        // made.
        if (listener.isHostWorking(currentBestHost)) {
            return Single.just(Boolean.TRUE);
        }

        // An enabled listener also short-circuits to TRUE, before the query flag is touched.
        if (listener.isEnabled()) {
            return Single.just(Boolean.TRUE);
        }

        // 有请求正在执行
        if (!ipQuerying.compareAndSet(false, true)) {
            // The caller gets FALSE at once instead of waiting for the query already running.
            return Single.just(Boolean.FALSE);
        }

        // 发起异步网络请求
        return fetchIpInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .singleOrError()
                .map(ipInfo -> mapIpReady(ipInfo))
                .onErrorResumeNext(error -> onIpError(reason, error))
                .doFinally(() -> clearIpQuerying());
    }

    /**
     * Any IpInfo that parsed counts as connected. The value itself is not used.
     */
    private static Boolean mapIpReady(IpInfo ipInfo) throws Exception {
        return Boolean.TRUE;
    }

    /**
     * A failed query is answered by the fallback test. The reason travels along so a failed
     * Connect can end in onStop.
     */
    private SingleSource onIpError(TestReason reason, Throwable error) throws Exception {
        return retryWithFallback(reason, error);
    }

    /**
     * doFinally runs on success, error and disposal alike, so every way the chain can end frees
     * the flag.
     */
    private void clearIpQuerying() throws Exception {
        ipQuerying.set(false);
    }

    /**
     * 所有站点重新测试，返回是否有站点连通
     */
    private Single<Boolean> retryWithFallback(TestReason reason, Throwable error) {
        // The null and isTesting checks use this local copy, and both yield FALSE without starting
        // a test.
        HostService current = listener;
        if (current == null) {
            return Single.just(Boolean.FALSE);
        }
        if (current.isTesting()) {
            return Single.just(Boolean.FALSE);
        }
        // Cancels any round started by testUrlsForRetry so its callbacks do not interleave with
        // this fallback test.
        cancelRetryTest();
        listener.onTestFinished(reason, error);
        // Per-call counter that doOnSuccess raises when a target responded, which lets doFinally
        // tell a connected result from a failed one.
        AtomicInteger restartCounter = new AtomicInteger(0);
        // Candidates are built at subscription. Each ObservableHttp blocks on its subscribing
        // thread, so targets run one after another in priority order, and any() stops at the first
        // success. With targets A, B and C, if A fails and B succeeds, C is never requested and
        // the result is TRUE.
        return Observable.fromCallable(() -> buildCandidates())
                .flatMap(Observable::fromIterable)
                .flatMap(target -> testTargetStream(target))
                .any(ApiEndpoint::isSuccess)
                .doOnSuccess(isConnected -> onUrlChecked(restartCounter, isConnected))
                .doFinally(() -> onConnectFinished(restartCounter, reason));
    }

    /**
     * Swaps the field under the lock but disposes outside it, so Call.cancel never runs while the
     * monitor is held.
     */
    private void cancelRetryTest() {
        Disposable retryDisposable;
        synchronized (this) {
            retryDisposable = this.retryDisposable;
            this.retryDisposable = null;
        }
        disposeQuietly(retryDisposable);
    }

    /**
     * Releases only the composite and leaves it null. A second call passes null, which
     * disposeQuietly ignores. The test, retry, IP and speed slots are left as they are.
     */
    public void dispose() {
        final CompositeDisposable local;
        synchronized (this) {
            local = disposables;
            disposables = null;
        }
        disposeQuietly(local);
    }

    private static void disposeQuietly(Disposable disposable) {
        // A null or already-disposed argument is skipped, and a throwing dispose is only printed,
        // so callers always continue.
        if (disposable == null || disposable.isDisposed()) { return; }
        try {
            disposable.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public void onConnect() {
        // Shares the background throttle, so a connect within 3 s of going to the background is
        // dropped.
        throttledIpRequest(TestReason.Connect);
    }

    /**
     * 探测 IP 信息
     */
    @Override
    public synchronized boolean startIpCheck() {
        long now = System.currentTimeMillis();
        // The 3-minute gap is checked first. A call at 2 min 59 s after the last accepted check is
        // refused with a toast.
        if (now - lastIpCheckTime < TimeUnit.MINUTES.toMillis(3)) {
            ToastUtils.show("too frequency");
            return false;
        }
        // 当前有正在执行的网络探测
        if (!ipProcessing.compareAndSet(false, true)) {
            ToastUtils.show("previous is processing");
            return false;
        }
        // Stamped only after both checks pass, so a call refused as "previous is processing" does
        // not restart the 3-minute window.
        lastIpCheckTime = now;

        // The previous query is cancelled before the new one is stored, so only the newest query
        // can clear ipProcessing later.
        Disposable previous = ipDisposable;
        ipDisposable = null;
        disposeQuietly(previous);

        // The request runs on io and the toasts on the main thread. A failure goes through the
        // fallback test and a second fetch. doFinally clears ipProcessing whichever way the chain
        // ends.
        ipDisposable = fetchIpInfo()
                .singleOrError()
                .onErrorResumeNext(error -> retryIpRequest(error))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(ipInfo -> onIpUpdated(ipInfo))
                .doOnError(error -> logError(error))
                .doFinally(() -> clearIpProcessing())
                .as(SubscribeIgnoreTransformer.newIgnoreTransformer());
        return true;
    }

    private SingleSource<IpInfo> retryIpRequest(Throwable error) throws Exception {
        // Uses the Connect reason, so a fallback that finds no responding target also calls
        // onStop.
        return retryWithFallback(TestReason.Connect, error)
                .flatMap(shouldRetry -> serveOrFail(shouldRetry));
    }

    /**
     * Only shows a toast. This path does not store the IpInfo.
     */
    private static void onIpUpdated(IpInfo ipInfo) throws Exception {
        ToastUtils.show("Updated!");
    }

    private static void logError(Throwable throwable) throws Exception {
        String msg = throwable.getMessage();
        // A throwable without a message is shown as "fail".
        if (msg == null) { msg = "fail"; }
        ToastUtils.show(msg);
    }

    private void clearIpProcessing() throws Exception {
        ipProcessing.set(false);
    }

    private SingleSource<IpInfo> serveOrFail(Boolean shouldRetry) throws Exception {
        // TRUE fetches again from getCurrentIpUrl, which the fallback may have just switched. Any
        // second failure is replaced by a message-less Exception, so logError shows "fail". FALSE
        // fails with "Serve fail".
        if (shouldRetry) { return fetchIpInfo().onErrorResumeNext(Observable.error(new Exception())).singleOrError(); }
        else { return Single.error(new Exception("Serve fail")); }
    }

    private boolean isListenerReady(String bestSourceHost) {
        // The listener must exist and know the host. Otherwise the address tests are skipped.
        return listener != null && listener.hasHost(bestSourceHost);
    }

    /**
     * 对域名解析出的 IP 地址逐个测速，异常时只打印
     *
     * @param bestSourceHost 域名
     * @param addresses      ip 地址列表
     */
    public void testDnsSafely(String bestSourceHost,
                              List<InetAddress> addresses) {
        // Catches only what is thrown while building and enqueueing requests. Callback errors
        // happen later on OkHttp threads and are not caught here.
        try {
            testDnsAddresses(bestSourceHost, addresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 只测试尚无测速结果或延迟超过 3 秒的 IP 地址
     *
     * @param bestSourceHost 域名
     * @param addresses      ip 地址列表
     */
    public void testSlowAddresses(String bestSourceHost,
                                  List<InetAddress> addresses) {
        // An empty list or an unknown host returns before filtering. testDnsAddresses repeats
        // these checks later.
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (!isListenerReady(bestSourceHost)) { return; }
        try {
            filterAndTest(bestSourceHost, addresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 对每个 IP 地址发起请求，同一地址 10 秒内只测试一次
     */
    private void testDnsAddresses(String bestSourceHost,
                                  List<InetAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (!isListenerReady(bestSourceHost)) { return; }
        // The probe URL is derived from the host. Null or empty means there is nothing to test.
        String url = ApiUrls.getIpUrlFor(bestSourceHost);
        if (url == null || TextUtils.isEmpty(url)) {
            return;
        }

        // 10 秒
        final long expiredMills = TimeUnit.SECONDS.toMillis(10);
        for (final InetAddress address : addresses) {
            // With the 10 s window, if an address is still pending 4000 ms after its probe started
            // it is skipped. At 12,000 ms a new probe starts and overwrites the start time.
            Long lastAt = pendingTimes.get(address);
            final long start = System.currentTimeMillis();
            if (lastAt != null && (start - lastAt) < expiredMills) {
                continue;
            } else {
                pendingTimes.put(address, start);
            }
            // The request carries, keyed by class, the Dns from InjectInterceptor.fixedDns for
            // this single address (built from the client's own resolver) and a per-call
            // EventListener.
            Request request = new Request.Builder()
                    .url(url)
                    .tag(Dns.class,
                            InjectInterceptor.fixedDns(bestSourceHost,
                                    Collections.singletonList(address), client
                                            .dns()))
                    .tag(EventListener.class, new EventListener() {
                        @Override
                        public void connectFailed(@NonNull Call call,
                                                  @NonNull InetSocketAddress inetSocketAddress,
                                                  @NonNull Proxy proxy,
                                                  Protocol protocol,
                                                  @NonNull IOException ioe) {
                            super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
                            // Prints the URL with the whole address list, not only the address
                            // this probe used.
                            System.out.println("[Fast] testing/dns failed => " + url + "(" + addresses + ")");
                        }

                        @Override
                        public void callStart(@NonNull Call call) {
                            super.callStart(call);
                        }
                    })
                    .build();
            // Asynchronous, so the loop enqueues a probe for every address that was not skipped
            // without waiting.
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call,
                                              @NonNull IOException e) {
                            // The pending mark is cleared before reporting, so the next call can
                            // probe this address again.
                            pendingTimes.remove(address);
                            ApiEndpoint result = buildFailure(call, start, System.currentTimeMillis(), e);
                            reportDnsFailure(bestSourceHost, address, result);
                        }

                        @Override
                        public void onResponse(@NonNull Call call,
                                               @NonNull Response response) throws IOException {
                            long end = System.currentTimeMillis();
                            pendingTimes.remove(address);
                            // A non-2xx response is reported as an HttpException failure and no
                            // latency is recorded.
                            if (!response.isSuccessful()) {
                                ApiEndpoint result = buildHttpFailure(call, start, end, response);
                                reportDnsFailure(bestSourceHost, address, result);
                                response.close();
                                return;
                            }
                            // Measured from the loop's start, so queueing in the dispatcher counts
                            // toward the latency.
                            long dur = end - start;
                            // Only durations under 3 minutes are recorded. After recording, the
                            // listener re-sorts the host's addresses fastest first and the product
                            // URL for the host becomes current.
                            if (dur < TimeUnit.MINUTES.toMillis(3)) {
                                synchronized (TestPlan.this) {
                                    latencies.put(address, (int) dur);
                                }
                                sortAddresses(bestSourceHost);
                                String url = ApiUrls.findProductUrl(bestSourceHost);
                                ApiUrls.switchUrl(url);
                            }
                            // Success is reported even when the duration was too long to record.
                            ApiEndpoint result = buildSuccess(call, start, end);
                            reportDnsSuccess(bestSourceHost, address, result);
                            // The body is read before close, and only when no IP is stored yet.
                            saveIpInfo(response);
                            response.close();
                        }
                    });
        }
    }

    private void reportDnsFailure(String bestSourceHost,
                                  InetAddress address,
                                  ApiEndpoint status) {
        // The status is tagged with host and address before the null check, so it is complete even
        // when nobody listens.
        status.setAddress(bestSourceHost, address);
        if (listener == null) {
            return;
        }
        listener.onDnsAddressFailure(bestSourceHost, address, status);
    }

    private void reportDnsSuccess(
            String bestSourceHost,
            InetAddress address,
            ApiEndpoint status) {
        status.setAddress(bestSourceHost, address);
        if (listener == null) {
            return;
        }
        // Delivered on an OkHttp callback thread.
        listener.onDnsAddressSuccess(bestSourceHost, address, status);
    }

    private static ApiEndpoint buildFailure(@NonNull Call call,
                                            long start,
                                            long end,
                                            Throwable throwable) {
        // Start and end times go into the endpoint, and the call is attached so listeners can see
        // which request produced the result.
        ApiEndpoint result = ApiEndpoint.failure(throwable, start, end);
        result.setCall(call);
        return result;
    }

    private static ApiEndpoint buildHttpFailure(@NonNull Call call,
                                                long start,
                                                long end,
                                                Response response) {
        // Turns the response code and message into the throwable that buildFailure records.
        HttpException httpException = HttpException.ofCode(response.code(), response.message());
        return buildFailure(call, start, end, httpException);
    }

    private static ApiEndpoint buildSuccess(@NonNull Call call, long start, long end) {
        ApiEndpoint result = ApiEndpoint.success(start, end);
        result.setCall(call);
        return result;
    }

    private void filterAndTest(String bestSourceHost, List<InetAddress> addresses) {
        // With latencies {A: 800, B: 4200} and input [A, B, C], the result is [B, C]: A is fast
        // enough, B is slow and C has no result. 3000 exactly counts as fast and is skipped.
        List<InetAddress> out = new ArrayList<>(addresses.size());
        long threshold = TimeUnit.SECONDS.toMillis(3);
        for (InetAddress address : addresses) {
            Integer latency;
            synchronized (this) { latency = latencies.get(address); }
            if (latency != null && latency <=
                    threshold) {
                continue;
            }
            out.add(address);
        }
        // Nothing slow or untested means no requests at all.
        if (out.isEmpty()) {
            return;
        }
        testDnsSafely(bestSourceHost, out);
    }

    private void sortAddresses(String bestSourceHost) {
        if (listener == null) {
            return;
        }
        // The listener sorts with compareLatency while the instance lock is held, matching the
        // lock used for writes to latencies.
        synchronized (this) {
            listener.sortIpAddresses(bestSourceHost, (lhs, rhs) -> compareLatency(lhs, rhs));
        }
    }

    /**
     * 站点连通性测试
     *
     * @param urls 站点
     */
    public void testUrls(Collection<String> urls) {
        // Starting a round swaps in a new composite and cancels every call of the previous round,
        // so only one plain test round is live at a time.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        final CompositeDisposable local = new CompositeDisposable();
        final Disposable testDisposable;
        synchronized (this) {
            testDisposable = this.testDisposable;
            this.testDisposable = local;
        }
        disposeQuietly(testDisposable);

        // Shared by every URL in this round, so one success silences later failure reports.
        final AtomicInteger successCounter = new AtomicInteger(0);
        for (String url : urls) {
            testSingleUrl(url, successCounter, local, false);
        }
    }

    /**
     * 测试服务器列表连接速度
     *
     * @param urls 站点
     */
    public void testUrlsForRetry(Collection<String> urls) {
        // Uses the retry slot instead of the test slot, so retryWithFallback can cancel this
        // round, and results are reported with isRetry true.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        CompositeDisposable local = new CompositeDisposable();
        Disposable retryDisposable;
        synchronized (this) {
            retryDisposable = this.retryDisposable;
            this.retryDisposable = local;
        }
        disposeQuietly(retryDisposable);

        AtomicInteger successCounter = new AtomicInteger(0);
        for (String url : urls) {
            testSingleUrl(url, successCounter, local, true);
        }
    }

    private void testSingleUrl(final String url,
                               final AtomicInteger successCounter,
                               final CompositeDisposable composite, final boolean isRetry) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // URLs that map to no IP URL are skipped without a report.
        String endUrl = ApiUrls.getIpUrlOf(url);
        if (TextUtils.isEmpty(endUrl)) {
            return;
        }
        final Request request = new Request.Builder()
                .url(endUrl)
                .build();
        final long start = System.currentTimeMillis();
        Call call = client.newCall(request);
        // The call is registered before enqueue, so disposing the round cancels it even if it has
        // not started.
        composite.add(new CallDisposable(call));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call,
                                  @NonNull IOException e) {
                // After any success in the round, failures, including cancellations caused by
                // composite.dispose, are not reported. HTTP error responses are reported
                // regardless.
                if (successCounter.get() > 0) {
                    return;
                }
                ApiEndpoint result = buildFailure(call, start, System.currentTimeMillis(), e);
                reportFailure(url, result, isRetry);
            }

            @Override
            public void onResponse(@NonNull Call call,
                                   @NonNull Response response) throws IOException {
                long end = System.currentTimeMillis();
                if (!response.isSuccessful()) {
                    ApiEndpoint result = buildHttpFailure(call, start, end, response);
                    reportFailure(url, result, isRetry);
                    response.close();
                    return;
                }
                // Raised before the round is disposed, so sibling calls cancelled by that dispose
                // find it above zero and stay silent.
                successCounter.addAndGet(1);
                // The body is read first: disposing the round cancels this call too.
                saveIpInfo(response);
                response.close();
                // Cancels every other call of this round. The winning response's body was already
                // read and closed.
                composite.dispose();
                ApiEndpoint result = buildSuccess(call, start, end);
                reportSuccess(url, result, isRetry);
            }
        });
    }

    private void reportFailure(String url,
                               ApiEndpoint result, boolean isRetry) {
        // Results are dropped when no listener is set. The same holds in reportSuccess.
        if (listener == null) {
            return;
        }
        listener.onUrlHostFailure(url, result, isRetry);
    }

    private void reportSuccess(String url,
                               ApiEndpoint result, boolean isRetry) {
        if (listener == null) {
            return;
        }
        listener.onUrlHostSuccess(url, result, isRetry);
    }

    /**
     * Keeps the order of ApiUrls.productUrls and drops any URL with no IP URL.
     */
    private List<String> getSpeedTestUrls() {
        List<String> result = new LinkedList<>();
        for (String url : ApiUrls.productUrls) {
            url = ApiUrls.getIpUrl(url);
            if (!TextUtils.isEmpty(url)) {
                result.add(url);
            }
        }
        return result;
    }

    private ObservableSource<ApiEndpoint> testUrlStream(boolean testIp, String url) throws Exception {
        // The first run keeps the stream as it is. Later runs end it at the first success.
        if (testIp) {
            return testTargetStream(TestTarget.fromHost(url));
        }
        return testTargetStream(TestTarget.fromHost(url))
                .takeUntil(ApiEndpoint::isSuccess);
    }

    private void handleResult(AtomicBoolean completed, long start, ApiEndpoint result) throws Exception {
        // While the local proxy runs, results are neither reported nor acted on.
        if (LocalProxyManager.isProxyRunning()) {
            return;
        }
        HttpUrl url = result.getUrl();
        if (result.isFailed()) {
            listener.onAppHostFailure(url.host(), result);
        } else {
            listener.onAppHostSuccess(url.host(), result);
            IpInfo ipInfo = (IpInfo) result.getData();
            // Only the first success claims the flag. Later successes are still reported to the
            // listener but do not switch URLs. The same flag makes finishSpeedTest do nothing.
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            LogUtils.i("getResult ip result ==> " + ipInfo + " : url =" + url.host());
            // Measured from the run's start, so earlier failed URLs count. If the first URL fails
            // at 5000 ms and the second succeeds at 5800 ms, the value is 5800.
            lastLatency = System.currentTimeMillis() - start;
            ApiUrls.switchToProductUrl(url.host(), System.currentTimeMillis());
            DnsManager.getInstance().updateIpInfo(ipInfo);
        }
    }

    /**
     * Shares the completed flag with handleResult. If a success already claimed it, this does
     * nothing. Otherwise, on the first run only, a disconnect is reported and a connect test is run.
     */
    private void finishSpeedTest(AtomicBoolean completed, boolean testIp) throws Exception {
        // doFinally also runs when the next startUrlSpeedTest disposes this run. A first run
        // cancelled before any success therefore still reports a disconnect.
        if (!completed.compareAndSet(false, true)) {
            return;
        }
        if (testIp) {
            NetworkListener.ListenerHolder.getListener().onDisconnect();
            listener.testOnConnect();
        }
    }


    /**
     * IP 信息查询
     */
    private Observable<IpInfo> fetchIpInfo() {
        // The current IP URL is read when this method is called, not when the result is
        // subscribed. In serveOrFail that comes after the fallback may have switched it.
        return createObservableHttp(this.client,
                new Request.Builder()
                        .url(ApiUrls.getCurrentIpUrl())
                        .build(),
                new GsonConverter<IpInfo>(IpInfo.class));
    }

    private ObservableHttp<IpInfo> createHttp(String url) {
        return createObservableHttp(this.client,
                new Request.Builder()
                        .url(url)
                        .build(),
                new GsonConverter<IpInfo>(IpInfo.class));
    }

    private static <T> ObservableHttp<T> createObservableHttp(OkHttpClient client, Request request,
                                                              StringConverter<String, T> converter) {
        // The request is built but not sent. It runs only when the result is subscribed.
        return new ObservableHttp<>(client, request, converter);
    }

    /**
     * 针对站点的 http 测试
     *
     * @param target 目标
     * @return 测试结果
     */
    private Observable<ApiEndpoint> testTargetStream(TestTarget target) {
        // The request is built only when just emits, at subscription, so the start time is taken
        // right before the request.
        return Observable.just(target.url)
                .flatMap((String testUrl) -> testUrlWithHttp(target, testUrl));
    }

    private ObservableSource<ApiEndpoint> testUrlWithHttp(TestTarget target, String testUrl) throws Exception {
        long start = System.currentTimeMillis();
        // A malformed URL throws here and fails the stream. Request failures instead become
        // failure results, so this stream does not error for them.
        HttpUrl httpUrl = HttpUrl.get(testUrl);
        ObservableHttp<IpInfo> http = createHttp(testUrl);
        return http
                .map(ipInfo -> buildIpResult(start, httpUrl, http, ipInfo))
                .onErrorReturn(e -> buildUrlFailure(start, httpUrl, http, e))
                .doOnNext(result -> dispatchResult(target, httpUrl, result));
    }

    private ApiEndpoint buildIpResult(long start, HttpUrl httpUrl, ObservableHttp<IpInfo> http, IpInfo ipInfo) throws Exception {
        // Every successful probe also stores its IpInfo in DnsManager. http.call is the Call that
        // call() executed.
        ApiEndpoint result = ApiEndpoint.success(start, System.currentTimeMillis());
        result.setUrl(httpUrl);
        result.setData(ipInfo);
        DnsManager.getInstance().setIpInfo(ipInfo);
        result.setCall(http.call);
        return result;
    }

    private ApiEndpoint buildUrlFailure(long start, HttpUrl httpUrl, ObservableHttp<IpInfo> http, Throwable e) throws Exception {
        ApiEndpoint result =
                ApiEndpoint.failure(e, start, System.currentTimeMillis());

        // The URL and call are attached so dispatchResult and listeners can tell which target
        // failed.
        result.setUrl(httpUrl);
        result.setCall(http.call);
        return result;
    }

    private void dispatchResult(TestTarget target, HttpUrl httpUrl, ApiEndpoint result) throws Exception {
        // List targets switch by host and report as app hosts. DNS and custom targets switch to
        // their source name and report as URL hosts, with the override flag true only for custom
        // targets.
        if (target.type == TestTarget.TYPE_HOST_LIST) {
            if (result.isSuccess()) {
                ApiUrls.switchToProductUrl(httpUrl.host(), System.currentTimeMillis());
                listener.onAppHostSuccess(httpUrl.host(), result);
            } else {
                listener.onAppHostFailure(httpUrl.host(), result);
            }
        } else {
            String origin = target.source;
            boolean override = target.type == TestTarget.TYPE_HOST_CUSTOM;
            if (result.isSuccess()) {
                ApiUrls.switchToUrl(origin, System.currentTimeMillis());
                listener.onUrlHostSuccess(origin, result, override);
            } else {
                listener.onUrlHostFailure(origin, result, override);
            }
        }
    }

    /**
     * Map keys keep one target per name. Line hosts become custom targets only when not already a
     * DNS source. A product URL replaces an earlier entry only when its key equals that product
     * URL string.
     */
    private List<TestTarget> buildCandidates() throws Exception {
        Map<String, TestTarget> map = new HashMap<>();

        // A copy, so adding line hosts below does not change the listener's set.
        Set<String> sources = new HashSet<>(listener.getAllHostNames());
        for (String s : sources) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            map.put(s, TestTarget.fromSource(s, TestTarget.TYPE_HOST_DNS));
        }
        for (String host : listener.getLineHosts()) {
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            // add is false for a name already present, so a host that is both a DNS source and a
            // line host stays a DNS target.
            if (sources.add(host)) {
                map.put(host, TestTarget.fromSource(host,
                        TestTarget.TYPE_HOST_CUSTOM));
            }
        }
        String[] urls = ApiUrls.productUrls;
        for (String s : urls) {
            if (TextUtils
                    .isEmpty(s)) {
                continue;
            }
            // Keyed by the product URL itself, while the target tests its IP URL.
            String ipUrl = ApiUrls.getIpUrl(s);
            if (ipUrl != null) {
                // 总是覆盖已缓存的 host
                map.put(s, TestTarget.fromHost(ipUrl));
            }
        }

        List<TestTarget> out = new ArrayList<>(map.values());

        // 确保优先级别
        Set<String> top = listener.getHostNames();
        if (!top.isEmpty()) {
            // Targets whose host is in the listener's preferred set gain one priority point. The
            // sort is stable, so equal priorities keep HashMap iteration order, and with
            // priorities 0, 1, 0 the 1 moves to the front.
            for (TestTarget target : out) {
                if (top.contains(target.host)) {
                    target.priority = target.priority + 1;
                }
            }
            Collections.sort(out, (lhs, rhs) -> compareByPriority(lhs, rhs));
        }
        return out;
    }

    private static int compareByPriority(TestTarget lhs, TestTarget rhs) {
        // Descending priority. Priorities stay small, so the subtraction cannot overflow.
        return rhs.priority - lhs.priority;
    }

    private static void onUrlChecked(AtomicInteger restartCounter, Boolean isConnected) throws Exception {
        // isConnected is the result of any(). The counter only tells doFinally that a success was
        // seen.
        if (isConnected) {
            restartCounter.addAndGet(1);
        }
    }

    private static void onConnectFinished(AtomicInteger restartCounter,
                                          TestReason testSource) throws Exception {
        // Only a Connect test with no success calls onStop, and BackApp never does. This also runs
        // when the chain is disposed.
        if (restartCounter.get() == 0 && testSource == TestReason.Connect) {
            NetworkListener.ListenerHolder.getListener().onStop();
        }
    }

    /**
     * Addresses without a result sort last as Integer.MAX_VALUE. 800 against 1200 gives -400, so
     * the 800 ms address comes first. Two unknown addresses compare equal.
     */
    private int compareLatency(InetAddress lhs, InetAddress rhs) {
        Integer lhsLatency = latencies.get(lhs);
        if (lhsLatency == null) {
            lhsLatency = Integer.MAX_VALUE;
        }
        Integer rhsLatency = latencies.get(rhs);
        if (rhsLatency == null) {
            rhsLatency = Integer.MAX_VALUE;
        }
        return lhsLatency - rhsLatency;
    }

    /**
     * 对所有站点进行测速，两次测速至少间隔 10 秒；首次运行时还会确认服务器连通性
     */
    @Override
    public synchronized boolean startUrlSpeedTest() {
        long now = System.currentTimeMillis();
        // Runs less than 10,000 ms after the last accepted start are refused and not counted.
        if (now - lastRunTime < minIntervalMillis) {
            LogUtils.i("skip url speed test due to delay.........");
            return false;
        }
        // Refused before the stamp, so a proxy run does not delay the next test.
        if (LocalProxyManager.isProxyRunning()) {
            return false;
        }
        LogUtils.i("urlSpeedTest.........");
        runCount++;
        // The same start is shared by every result of this run, so lastLatency covers the whole
        // run up to its first success.
        long start = lastRunTime = System.currentTimeMillis();
        final AtomicBoolean completed = new AtomicBoolean(false);
        // 仅用来确认是否有必要进行服务器连通性测试
        boolean testIp = firstRun.compareAndSet(true, false);
        // The previous run is disposed after the slot is cleared, which triggers its doFinally.
        final Disposable previous = this.speedDisposable;

        speedDisposable = null;
        disposeQuietly(previous);
        // The URLs are tried in order, and takeUntil ends the run at the first success, so the
        // remaining URLs are not tested.
        speedDisposable = Observable
                .fromIterable(getSpeedTestUrls())
                .flatMap(pageUrl -> testUrlStream(testIp, pageUrl))
                .doOnNext(result -> handleResult(completed, start, result))
                .takeUntil(ApiEndpoint::isSuccess)
                .doFinally(() -> finishSpeedTest(completed, testIp))
                .as(SubscribeIgnoreTransformer.newIgnoreTransformer());
        return true;
    }

    /**
     * Subscribes with no-op handlers for every event, so results are dropped and errors are
     * swallowed instead of reaching RxJavaPlugins. The returned Disposable is the only way to
     * cancel.
     */
    private static class SubscribeIgnoreTransformer<T> implements ObservableConverter<T,
            Disposable>,
            SingleConverter<T, Disposable> {
        @Override
        public Disposable apply(Observable<T> upstream) {
            return upstream.subscribe(Functions.emptyConsumer(), Functions.emptyConsumer(),
                    Functions.EMPTY_ACTION,
                    Functions.emptyConsumer());
        }

        public static <In> SubscribeIgnoreTransformer<In> newIgnoreTransformer() {
            return new SubscribeIgnoreTransformer<>();
        }

        @Override
        public Disposable apply(Single<T> upstream) {
            return upstream.subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        }
    }

    /**
     * List targets come from a URL and have ip set but no source. DNS and custom targets come from
     * a name, have a source and no ip. priority is the only mutable field, and buildCandidates
     * raises it.
     */
    private static class TestTarget {
        public static final int TYPE_HOST_LIST = 1;
        public static final int TYPE_HOST_DNS = 2;
        public static final int TYPE_HOST_CUSTOM = 3;
        public final int type;
        public final String url;
        public final String source;
        public int priority = 0;
        public final String ip;
        public final String host;


        private TestTarget(int type, String url, String ip, String source, String host) {
            this.type = type;
            this.url = url;
            this.ip = ip;
            this.source = source;
            this.host = host;
        }

        /**
         * Source and host are both the given name. url is that name's IP URL from
         * ApiUrls.getIpUrlOf.
         */
        public static TestTarget fromSource(@NonNull String host, int type) {
            String url = ApiUrls.getIpUrlOf(host);
            return new TestTarget(type, url, null, host, host);
        }

        public static TestTarget fromHost(@NonNull String url) {
            // HttpUrl.get throws IllegalArgumentException for an invalid URL, so only well-formed
            // URLs become list targets.
            HttpUrl httpUrl = HttpUrl.get(url);
            String host = httpUrl.host();
            return new TestTarget(TYPE_HOST_LIST, url, host, null, host);
        }
    }

    /**
     * A cold Observable that runs one blocking request on the subscribing thread, emits the
     * converted value and completes. The public call field holds the latest Call, so disposal can
     * cancel it and results can carry it.
     */
    private static class ObservableHttp<T> extends Observable<T> implements Callable<T> {
        private final OkHttpClient client;
        private final StringConverter<String, T> converter;
        public Call call;
        private final Request request;

        public ObservableHttp(OkHttpClient client, Request request, StringConverter<String, T> converter) {
            this.client = client;
            this.request = request;
            this.converter = converter;
        }

        @Override
        public void subscribeActual(Observer<? super T> observer) {
            HttpDisposable http = new HttpDisposable(observer);
            observer.onSubscribe(http);
            // If the observer disposed during onSubscribe, no request is sent.
            if (http.isDisposed()) { return; }
            T value;
            try {
                value = call();
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                // After disposal an error cannot go to the observer, so it goes to the global
                // RxJavaPlugins handler.
                if (!http.isDisposed()) { observer.onError(e); }
                else { RxJavaPlugins.onError(e); }
                return;
            }
            // Emits the value and completes, unless the observer has disposed by then.
            http.complete(value);
        }

        @Override
        public T call() throws Exception {
            // The Call is stored before execute, so a dispose on another thread can cancel it
            // while it blocks.
            Response response = (call = client.newCall(request))
                    .execute();
            if (!response.isSuccessful()) {
                // A non-2xx response is closed before throwing, so its connection is released.
                response.close();
                throw HttpException.ofCode(response.code(), response.message());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("empty response");
            }
            T value = converter.convert(body.string());
            // A converter that returns null becomes a NullPointerException, because RxJava does
            // not allow null values.
            if (value == null) {
                throw new NullPointerException("The callable returned a " +
                        "null " + "value");
            }
            return value;
        }

        /**
         * Cancels the running Call before the normal disposal, which makes the blocking execute
         * fail instead of waiting out its timeouts.
         */
        private final class HttpDisposable extends DeferredScalarDisposable<T> {
            public HttpDisposable(Observer<? super T> actual) { super(actual); }

            private void cancelCall(Call call) {
                if (call != null && !call.isCanceled()) { call.cancel(); }
            }

            @Override
            public void dispose() {
                Call call = ObservableHttp.this.call;
                cancelCall(call);
                super.dispose();
            }
        }

    }

    private static class CallDisposable implements Disposable {

        private final Call call;

        private CallDisposable(@NonNull Call call) {this.call = call;}


        @Override
        public boolean isDisposed() {
            // Reflects the Call's own cancel state, so a Call cancelled anywhere counts as
            // disposed.
            return call.isCanceled();
        }

        @Override
        public void dispose() {
            call.cancel();
        }
    }

    private static class GsonConverter<T> implements StringConverter<String, T> {
        private final Class<T> type;

        private GsonConverter(Class<T> type) { this.type = type; }

        @Override
        public T convert(String source) { return JsonUtils.fromJson(source, type); }
    }

    private void saveIpInfo(Response response) {
        if (!response.isSuccessful()) { return; }
        // Does nothing when AppConfig already holds an IpInfo with a non-empty IP, so stored
        // information is not overwritten. A new IpInfo goes to DnsManager, not AppConfig.
        IpInfo ipInfo = AppConfig.getInstance()
                .getIpInfo();
        if (ipInfo != null && !TextUtils.isEmpty(ipInfo.getIp())) {
            return;
        }
        try {
            ResponseBody body = response.body();
            if (body == null) { return; }
            // Reading consumes the body, so callers must not read it before this call, and they
            // close the response afterwards.
            String json = body.string();
            if (TextUtils.isEmpty(json)) { return; }

            ipInfo = JsonUtils.fromJson(json, IpInfo.class);
            if (ipInfo == null) { return; }

            DnsManager.getInstance()
                    .setIpInfo(ipInfo);
        } catch (IOException e) {
            // A read failure is only printed. The caller still closes the response.
            e.printStackTrace();
        }

    }
}
