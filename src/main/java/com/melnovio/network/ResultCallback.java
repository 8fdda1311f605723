/*
 * Base response handler for requests: converts the raw response into T with Gson, replays cached
 * responses through onSuccess, and by default logs failures and hands them to a shared error
 * consumer.
 */
package com.melnovio.network;

import com.google.gson.Gson;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import com.melnovio.network.api.error.HttpException;
import com.melnovio.network.api.error.TikServerException;
import com.tordevio.core.log.LogUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import app.error.ErrorInfo;
import okhttp3.ResponseBody;

/**
 * Callback of every API call: the JSON body becomes T, a non-2xx answer becomes a
 * TikServerException carrying the status line, and a cached answer arrives as onSuccess.
 */
public abstract class ResultCallback<T> extends AbsCallback<T> {
    private static final Gson GSON = new Gson();
    private final Type type;

    /**
     * Walks up from the runtime class to the class that directly extends ResultCallback with a
     * type argument. For example, new ResultCallback<UserInfo>(){} yields UserInfo. type stays
     * null if no superclass is a parameterized ResultCallback.
     */
    public ResultCallback() {
        Type found = null;
        for (Class<?> c = getClass(); c != null && found == null; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getRawType() == ResultCallback.class) {
                found = ((ParameterizedType) sup).getActualTypeArguments()[0];
            }
        }
        this.type = found;
    }

    public ResultCallback(Type type) {
        this.type = type;
    }

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        // string() consumes the body, so the text is read once here and passed into the exception
        // for later inspection; a missing body counts as empty text.
        String text = body == null ? "" : body.string();
        if (!response.isSuccessful()) {
            throw new TikServerException(String.valueOf(response.code()), response.message(), response, text);
        }
        T data = GSON.fromJson(text, type);
        // Gson returns null for empty text, so an empty successful body becomes an error here
        // instead of a null reaching onSuccess.
        if (data == null) {
            throw new TikServerException(String.valueOf(response.code()), "empty body", response, text);
        }
        return data;
    }

    @Override
    public void onCacheSuccess(Response<T> response) {
        onSuccess(response);
    }

    @Override
    public void onError(Response<T> response) {
        // Subclasses that override onError should call super, as ResponseCallbacks does, to keep
        // this logging and dispatch.
        LogUtils.w("request error => " + response.code() + " " + response.message() + " " + response.getException());
        ErrorInfo.DefaultErrorConsumer.dispatch(HttpException.ofResponse(response));
    }
}
