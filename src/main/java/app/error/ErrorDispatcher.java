/*
 * Wraps a throwable in an ErrorSnapshot with no fallback message and hands it to the listener's
 * onErrorSnapshot; anything the listener throws propagates to the caller.
 */
package app.error;

public final class ErrorDispatcher {

    public static void dispatchError(ErrorListener listener, Throwable throwable) throws Exception {
        ErrorSnapshot snapshot = ErrorSnapshot.of(throwable);
        listener.onErrorSnapshot(snapshot);
    }

}
