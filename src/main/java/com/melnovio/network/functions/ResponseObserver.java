/*
 * Callback for an API call: onNext for the value or onError for the failure.
 */
package com.melnovio.network.functions;

/**
 * Receives one result or one error of an API call.
 */
public interface ResponseObserver<T> {
    void onNext(T data);

    void onError(Throwable e);

    /**
     * Observers for calls whose result nobody reads (the ad click report, the ad preload).
     */
    class AdClickCallback<T> implements ResponseObserver<T> {
        public static <T> ResponseObserver<T> empty() {
            return new AdClickCallback<>();
        }

        public static <T> ResponseObserver<T> create() {
            return new AdClickCallback<>();
        }

        @Override
        public void onNext(T data) {
        }

        @Override
        public void onError(Throwable e) {
            // The failure is only printed to standard error; no caller is told.
            e.printStackTrace();
        }
    }
}
