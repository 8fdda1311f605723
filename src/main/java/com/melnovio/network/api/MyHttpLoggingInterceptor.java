/*
 * Wraps OkHttp's HttpLoggingInterceptor so that chosen URLs pass through without being logged. The
 * level and logger are forwarded to the wrapped interceptor; every other request is logged by it
 * as usual.
 */
package com.melnovio.network.api;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * OkHttp's logging interceptor, skipping the URLs given to ignoreUrl (the log upload, whose body
 * would be logged again).
 */
public class MyHttpLoggingInterceptor implements Interceptor {
    /**
     * The constant names match HttpLoggingInterceptor.Level one for one, which setLevel relies on
     * to convert by name.
     */
    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final HttpLoggingInterceptor delegate;
    /**
     * A copy-on-write set, so ignoreUrl can add entries while requests on other threads read it.
     */
    private final Set<String> ignored = new CopyOnWriteArraySet<>();

    public MyHttpLoggingInterceptor(Logger logger) {
        delegate = new HttpLoggingInterceptor(logger::log);
    }

    public MyHttpLoggingInterceptor setLevel(Level level) {
        delegate.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
        return this;
    }

    public MyHttpLoggingInterceptor ignoreUrl(String url) {
        ignored.add(url);
        return this;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (ignored.contains(chain.request().url().toString())) {
            return chain.proceed(chain.request());
        }
        return delegate.intercept(chain);
    }
}
