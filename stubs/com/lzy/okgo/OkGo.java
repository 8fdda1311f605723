// Stand-in for OkGo (com.lzy.okgo, not served by any registry): the members the app calls, handing
// on to OkHttp 3.14. Callbacks are delivered on the main thread; cached bodies are kept per request
// (URL and parameters) in a preference file, so they outlive the process as OkGo's cache does.
package com.lzy.okgo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private Application context;
    private OkHttpClient okHttpClient = new OkHttpClient();
    private int retryCount = 3;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public OkGo init(Application app) {
        this.context = app;
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Handler getDelivery() {
        return new Handler(Looper.getMainLooper());
    }

    public SharedPreferences getCache() {
        // Before init this is null, so requests skip the cache without any error; real OkGo needs
        // init first and throws without it.
        return context == null ? null : context.getSharedPreferences("okgo_cache", Context.MODE_PRIVATE);
    }

    /** Cancels the queued and running calls whose request carries this tag. */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        List<Call> calls = new ArrayList<>(okHttpClient.dispatcher().queuedCalls());
        calls.addAll(okHttpClient.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
