/*
 * Holds the fixed outcome of a timed host probe, plus context attached after creation: resolved
 * address, OkHttp call, URL and arbitrary data. Both factories mark results finished. UNTESTED is
 * the only unfinished instance, so isSuccess, isFailed and isBlocked are all false for it.
 */
package com.melnovio.network.api;

import java.net.InetAddress;

import okhttp3.Call;
import okhttp3.HttpUrl;

/**
 * Result of one probe of an API host: its latency, or the error it failed with.
 */
public class ApiEndpoint {
    public static final ApiEndpoint UNTESTED = new ApiEndpoint(null, 0, 0, false);

    private final Throwable error;
    private final long start;
    private final long end;
    private final boolean finished;
    private String host;
    private InetAddress address;
    private Call call;
    private HttpUrl url;
    private Object data;

    private ApiEndpoint(Throwable error, long start, long end, boolean finished) {
        this.error = error;
        this.start = start;
        this.end = end;
        this.finished = finished;
    }

    public static ApiEndpoint success(long start, long end) {
        return new ApiEndpoint(null, start, end, true);
    }

    public static ApiEndpoint failure(Throwable error, long start, long end) {
        return new ApiEndpoint(error, start, end, true);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return finished && error == null;
    }

    public boolean isFailed() {
        return finished && error != null;
    }

    /**
     * A probe that was cancelled (another host answered first) tells nothing about its host.
     */
    public boolean isBlocked() {
        // A call must be attached with setCall first; without one, a failure is never counted as
        // blocked.
        return isFailed() && call != null && call.isCanceled();
    }

    /**
     * Uses whatever time units the caller passed. For example, success(100, 350) gives 250, and
     * UNTESTED gives 0.
     */
    public long getLatency() {
        return end - start;
    }

    public Throwable getError() {
        return error;
    }

    public void setAddress(String host, InetAddress address) {
        this.host = host;
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public void setUrl(HttpUrl url) {
        this.url = url;
    }

    public HttpUrl getUrl() {
        return url;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // Prefers host/address once setAddress has run; otherwise it shows the URL, which prints
        // null if neither was set.
        return "ApiEndpoint{" + (host == null ? url : host + "/" + address) + ", latency=" + getLatency()
                + ", error=" + error + ", finished=" + finished + '}';
    }
}
