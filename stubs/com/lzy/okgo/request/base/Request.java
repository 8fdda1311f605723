// Stand-in for OkGo (com.lzy.okgo, not served by any registry): the request builder and its
// execution on OkGo's OkHttp client, with OkGo's retry, error and cache rules.
package com.lzy.okgo.request.base;

import android.content.SharedPreferences;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.ResponseBody;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected final List<String[]> params = new ArrayList<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object tag;
    private CacheMode cacheMode = CacheMode.NO_CACHE;

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** A repeated key replaces the earlier value unless isReplace is false. */
    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... isReplace) {
        if (isReplace.length == 0 || isReplace[0]) {
            for (Iterator<String[]> it = params.iterator(); it.hasNext(); ) {
                if (it.next()[0].equals(key)) it.remove();
            }
        }
        params.add(new String[]{key, value});
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> map, boolean... isReplace) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                params(e.getKey(), e.getValue(), isReplace);
            }
        }
        return (R) this;
    }

    protected abstract okhttp3.Request generateRequest();

    protected okhttp3.Request.Builder requestBuilder() {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().tag(tag);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        return builder;
    }

    protected String cacheKey() {
        StringBuilder key = new StringBuilder(url);
        for (String[] param : params) {
            key.append('&').append(param[0]).append('=').append(param[1]);
        }
        return key.toString();
    }

    public Call getRawCall() {
        return OkGo.getInstance().getOkHttpClient().newCall(generateRequest());
    }

    /**
     * Runs the request. 404 and 5xx are errors before conversion; convertResponse runs on the
     * OkHttp thread; every callback runs on the main thread.
     */
    public void execute(Callback<T> callback) {
        String cached = readCache();
        if (cacheMode == CacheMode.IF_NONE_CACHE_REQUEST && cached != null) {
            Call call = getRawCall();
            try {
                T body = convertCached(callback, call, cached);
                deliver(() -> callback.onCacheSuccess(Response.success(true, body, call, null)));
                return;
            } catch (Throwable ignored) {
                // an unreadable cache entry falls through to the network
            }
        }
        enqueue(callback, getRawCall(), 0);
    }

    private void enqueue(Callback<T> callback, Call call, int tries) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (e instanceof SocketTimeoutException && tries < OkGo.getInstance().getRetryCount() && !c.isCanceled()) {
                    enqueue(callback, c.clone(), tries + 1);
                    return;
                }
                fail(callback, c, null, e);
            }

            @Override
            public void onResponse(Call c, okhttp3.Response raw) {
                int code = raw.code();
                if (code == 404 || code >= 500) {
                    raw.close();
                    fail(callback, c, raw, new IOException("network error! http response code is 404 or 5xx!"));
                    return;
                }
                T body;
                String text;
                try {
                    ResponseBody rawBody = raw.body();
                    MediaType type = rawBody == null ? null : rawBody.contentType();
                    text = rawBody == null ? "" : rawBody.string();
                    // Unlike OkGo, which hands the raw response to convertResponse, this stub
                    // reads the whole body as a string and wraps it again. A converter always gets
                    // a body it can re-read, but binary content goes through a text decode and
                    // re-encode and is never streamed.
                    body = callback.convertResponse(raw.newBuilder().body(ResponseBody.create(type, text)).build());
                } catch (Throwable e) {
                    fail(callback, c, raw, e);
                    return;
                }
                if (cacheMode != CacheMode.NO_CACHE && raw.isSuccessful()) {
                    writeCache(text);
                }
                deliver(() -> callback.onSuccess(Response.success(false, body, c, raw)));
            }
        });
    }

    private void fail(Callback<T> callback, Call call, okhttp3.Response raw, Throwable e) {
        String cached = cacheMode == CacheMode.REQUEST_FAILED_READ_CACHE ? readCache() : null;
        if (cached != null) {
            try {
                T body = convertCached(callback, call, cached);
                deliver(() -> callback.onCacheSuccess(Response.success(true, body, call, raw)));
                return;
            } catch (Throwable ignored) {
                // fall through to the error
            }
        }
        deliver(() -> callback.onError(Response.error(false, call, raw, e)));
    }

    /**
     * OkGo stores the converted object itself in its cache. This stub stores the raw text and runs
     * convertResponse again on a made-up 200 response that has only this body and no headers.
     */
    private T convertCached(Callback<T> callback, Call call, String text) throws Throwable {
        okhttp3.Response response = new okhttp3.Response.Builder()
                .request(call.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.get("application/json"), text)).build();
        return callback.convertResponse(response);
    }

    private void deliver(Runnable run) {
        OkGo.getInstance().getDelivery().post(run);
    }

    private String readCache() {
        SharedPreferences cache = OkGo.getInstance().getCache();
        return cacheMode == CacheMode.NO_CACHE || cache == null ? null : cache.getString(cacheKey(), null);
    }

    private void writeCache(String text) {
        SharedPreferences cache = OkGo.getInstance().getCache();
        if (cache != null) {
            cache.edit().putString(cacheKey(), text).apply();
        }
    }
}
