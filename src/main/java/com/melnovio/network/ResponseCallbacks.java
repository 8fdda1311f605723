/*
 * Bridges an observer-style consumer to the request callback type, routing the parsed body to
 * onNext and failures to onError.
 */
package com.melnovio.network;

import com.lzy.okgo.model.Response;
import com.melnovio.network.api.error.HttpException;
import com.melnovio.network.functions.ResponseObserver;

/**
 * Adapts an observer to an API callback.
 */
public class ResponseCallbacks {
    public static <T> ResultCallback<T> callbackFor(ResponseObserver<T> observer, Class<T> clazz) {
        // The Class object is passed as the Gson target type, so only non-generic response classes
        // parse fully here.
        return new ResultCallback<T>(clazz) {
            @Override
            public void onSuccess(Response<T> response) {
                observer.onNext(response.body());
            }

            @Override
            public void onError(Response<T> response) {
                // super.onError runs first so the shared logging and error dispatch still happen
                // before the observer hears of the failure.
                super.onError(response);
                observer.onError(HttpException.ofResponse(response));
            }
        };
    }
}
