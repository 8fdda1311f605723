/*
 * Wraps handler lambdas into ResponseObserver instances. Each throw is caught at this layer, so
 * neither handler can throw into the code that delivers the result.
 */
package com.melnovio.network.functions;

/**
 * Builds observers from handlers. An exception from the value handler goes to the error handler,
 * or is printed when there is none.
 */
public class ResponseObservers {

    public static <T> ResponseObserver<T> create(ResultConsumer<T> onNext, ResultConsumer<Throwable> onError) {
        return new ResponseObserver<T>() {
            @Override
            public void onNext(T data) {
                try {
                    onNext.accept(data);
                } catch (Exception e) {
                    // Calls this observer's onError, so a failing value handler ends up in the
                    // error handler.
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                try {
                    // A null error handler, as from the one-argument overloads, falls back to
                    // printing.
                    if (onError == null) {
                        e.printStackTrace();
                    } else {
                        onError.accept(e);
                    }
                } catch (Exception ex) {
                    // An exception from the error handler is printed rather than rethrown.
                    ex.printStackTrace();
                }
            }
        };
    }

    public static <T> ResponseObserver<T> create(ResultConsumer<T> onNext) {
        return create(onNext, null);
    }

    /**
     * Does the same as create(onNext).
     */
    public static <T> ResponseObserver<T> callback(ResultConsumer<T> onNext) {
        return create(onNext, null);
    }
}
