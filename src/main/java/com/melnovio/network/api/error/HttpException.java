/*
 * Gathers network failures into one checked exception that carries a code, a tip for the user and
 * a description for the developer. create and ofResponse pass a throwable through ErrorHelper to
 * build both texts. ofCode builds them directly from a code and a tip, with no cause.
 */
package com.melnovio.network.api.error;

import androidx.annotation.Nullable;

import app.error.CausedThrowable;
import app.error.ErrorHelper;

import com.lzy.okgo.model.Response;

/**
 * ================================================
 * 封装一个 HttpException
 * ================================================
 */
public class HttpException extends Exception implements CausedThrowable {

    public final Throwable ex;
    public final int code;
    public final String description;
    public final String userTips;

    /**
     * The user tip becomes the Exception message and ex becomes the cause, so getMessage and
     * getCause agree with the public fields.
     */
    private HttpException(Throwable ex, final int code, final String userTips, String description) {
        super(userTips, ex);
        this.ex = ex;
        this.code = code;
        this.description = description;
        this.userTips = userTips;
    }

    /**
     * @param tips 展示给用户看的
     */
    public static HttpException create(Throwable ex, final int code, String tips) {
        // If toErrorMessage throws, the description stays "" and the caller's tips is kept. If
        // only describeError throws, the description is already set and the tips stay unchanged.
        String errorMsg = "";
        try {
            errorMsg = ErrorHelper.toErrorMessage(ex);
            tips = ErrorHelper.describeError(ex, tips);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // 后台打印的错误信息，用于排查具体原因，tips是给用户看的，用于出现哪个错误
        HttpException httpException = new HttpException(ex, code, tips, errorMsg);
        return httpException;
    }

    @Nullable
    @Override
    public synchronized Throwable getCause() {
        Throwable cause = super.getCause();
        if (cause != null) {
            return cause;
        }
        return this;
    }

    public static HttpException ofCode(final int code, String tips) {
        // With no throwable to describe, the description is just code and tips joined by a comma,
        // for example 404 and "Not found" give "404,Not found".
        String errorMsg = code + "," + tips;
        return new HttpException(null, code, tips, errorMsg);
    }

    public static HttpException ofResponse(Response<?> response) {
        // The response's message and exception go through create, so describeError may replace the
        // message as the user tip.
        String message = response.message();
        Throwable exception = response.getException();
        return HttpException.create(exception, response.code(), message);
    }

    public String getDescription() {
        return this.description;
    }

    public String getUserTips() {
        return userTips;
    }

    @Nullable
    @Override
    public String getMessage() {
        return this.userTips;
    }
}
