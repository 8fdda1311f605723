/*
 * Captures an error once, at construction, into final fields computed by ErrorHelper, so the
 * getters return the values of that moment, including the offline check made then. ErrorDispatcher
 * builds one through of, which passes no fallback message.
 */
package app.error;

import com.tordevio.core.log.LogUtils;

public class ErrorSnapshot implements ErrorInfo {
    private final String errorMessage;
    private final int errorCode;
    private final String description;
    private final Throwable throwable;

    public ErrorSnapshot(Throwable throwable, String fallbackMessage) {
        LogUtils.w("ErrorSnapshot  | msg = " + throwable);

        // The stored throwable is unwrapped, but the helpers receive the original: toErrorMessage
        // and describeError unwrap on their own, while parseErrorCode reads the outer throwable's
        // message.
        this.throwable = ErrorHelper.unwrap(throwable);
        this.errorMessage = ErrorHelper.toErrorMessage(throwable);
        this.description = ErrorHelper.describeError(throwable, fallbackMessage);
        this.errorCode = ErrorHelper.parseErrorCode(throwable);
    }

    public static ErrorSnapshot of(Throwable throwable) {
        // With a null fallback, a throwable outside the network cases gets a description ending in
        // "@:null", for example "IllegalStateException@:null".
        return new ErrorSnapshot(throwable, null);
    }

    public static ErrorSnapshot ofWithMessage(Throwable throwable, String fallbackMessage) {
        return new ErrorSnapshot(throwable, fallbackMessage);
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ErrorSnapshot{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMessage + '\'' +
                ", throwable=" + throwable +
                '}';
    }
}
