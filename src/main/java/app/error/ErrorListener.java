/*
 * Receives errors either as the raw throwable or as an ErrorInfo snapshot; both callbacks may
 * throw.
 */
package app.error;

public interface ErrorListener {

    void onRawError(Throwable throwable) throws Exception;

    void onErrorSnapshot(ErrorInfo snapshot) throws Exception;

}
