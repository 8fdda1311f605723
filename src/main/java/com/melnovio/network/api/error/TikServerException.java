/*
 * Reports an unexpected server reply as an IOException. It records an error code, the request
 * method, the URL and the response headers taken from an OkHttp Response, and optionally the raw
 * result text.
 */
package com.melnovio.network.api.error;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Thrown when an unexpected response is received from the server.
 */
public class TikServerException extends IOException {
    private String errorCode;
    private String requestMethod;
    private String requestUrl;
    private String requestResult;
    private Headers responseHeaders;

    /**
     * The deprecated constructors fill in "-1" as the error code.
     */
    @Deprecated
    public TikServerException(String message, Response response) {
        this("-1", message, response);
    }

    @Deprecated
    public TikServerException(String message, Response response, String requestResult) {
        this("-1", message, response, requestResult);
    }

    public TikServerException(@NonNull String errorCode, String message, Response response) {
        this(errorCode, message, response, null);
    }

    /**
     * response must be non-null, because its request and headers are read here; the method, URL
     * and headers are copied out once, at construction.
     */
    public TikServerException(@NonNull String errorCode, String message, Response response, String requestResult) {
        super(message);
        this.errorCode = errorCode;
        this.requestResult = requestResult;
        Request request = response.request();
        this.requestMethod = request.method();
        this.requestUrl = request.url().toString();
        this.responseHeaders = response.headers();
    }

    /**
     * Returns the error code rather than the message, while getMessage still returns the message
     * passed to super.
     */
    @Override
    public String getLocalizedMessage() {
        return errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getRequestResult() {
        return requestResult;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public String toString() {
        // The output has the class name, method and code, then the URL and the headers, each
        // separated by blank lines, and ends with the message.
        return getClass().getName() + ": Method=" + this.requestMethod + " Code=" + this.errorCode + "\n\n"
                + this.requestUrl + "\n\n" + this.responseHeaders + "\n" + "message = " + getMessage();
    }
}
