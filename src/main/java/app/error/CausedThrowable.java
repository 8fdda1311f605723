/*
 * Lets an error type expose a cause, which ErrorHelper.unwrap returns in its place.
 */
package app.error;

public interface CausedThrowable {
    Throwable getCause();
}
