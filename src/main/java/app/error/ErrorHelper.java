/*
 * Turns a caught throwable into the parts an error report needs: a numeric code parsed from its
 * message, a user-facing message, and a tagged description for logs. describeError, toErrorMessage
 * and reportError first unwrap a CausedThrowable to its cause, while parseErrorCode reads the
 * throwable as given. An UnknownHostException is split into two cases by isOffline, which asks
 * NetworkUtils about the app context and treats any failure there as offline.
 */
package app.error;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.NetworkUtils;
import com.tordevio.core.util.ResUtils;
import com.google.gson.JsonSyntaxException;
import com.melnovio.network.base.R;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

public final class ErrorHelper {
    /**
     * Reads the localized message as a decimal integer, so a throwable whose message is "503"
     * yields 503; a null throwable, a null message or any non-numeric text yields -9999.
     */
    public static int parseErrorCode(@Nullable Throwable throwable) {
        if (throwable == null) {
            return -9999;
        }
        try {
            String codeStr = throwable.getLocalizedMessage();
            if (codeStr == null) {
                // Throwing here sends the null-message case into the same catch as unparsable
                // text.
                throw new NumberFormatException("parse null input");
            }
            return Integer.parseInt(codeStr);
        } catch (NumberFormatException e) {
            return -9999;
        }
    }

    /**
     * Builds a log-style description: a null throwable returns the given description unchanged,
     * network failures get an [NS] or [Dial] prefix, and anything else becomes class name, "@:",
     * then the description, so an IllegalStateException with description "load" gives
     * "IllegalStateException@:load".
     */
    public static String describeError(@Nullable Throwable throwable, String description) {
        if (throwable == null) {
            return description;
        }
        throwable = unwrap(throwable);
        if (throwable instanceof UnknownHostException) {
            boolean isOffline = isOffline();
            if (isOffline) {
                return "[NS] Internet Connection appears to be offline";
            } else {
                return "[NS] Dns timeout";
            }
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
            return "[Dial] " + throwable.getClass().getSimpleName() + "@" + throwable.getMessage();
        } else if (throwable instanceof ConnectException) {
            return "[Dial] " + throwable.getClass().getSimpleName() + "@" + throwable.getMessage();
        } else {
            return throwable.getClass().getSimpleName() + "@:" + description;
        }
    }

    @Nullable
    public static Throwable unwrap(@Nullable Throwable throwable) {
        if (throwable instanceof CausedThrowable) {
            CausedThrowable causedThrowable = (CausedThrowable) throwable;
            if ((causedThrowable).getCause() != null) {
                return causedThrowable.getCause();
            }
        }
        return throwable;
    }

    /**
     * Picks the user-facing message: known network failures map to a string resource or "Network
     * timeout", other types use the throwable's own message, and the checks further down can then
     * override it.
     */
    public static String toErrorMessage(@Nullable Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String msg = "";
        throwable = unwrap(throwable);
        if (throwable instanceof UnknownHostException) {
            boolean isOffline = isOffline();
            if (isOffline) {
                msg = ResUtils.getString(R.string.tips_net_unavailable);
            } else {
                msg = "Network timeout";
            }
        } else if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
            msg = "Network timeout";
        } else if (throwable instanceof ConnectException) {
            msg = ResUtils.getString(R.string.tips_net_unavailable);

        }
        // Also falls back to the raw message when the resource lookup returned an empty string.
        if (TextUtils.isEmpty(msg)) {
            msg = throwable.getMessage();
        }
        // Reads the same localized-message text that parseErrorCode treats as a code, but here
        // from the unwrapped throwable.
        String code = throwable.getLocalizedMessage();
        // 进行特殊处理
        if ("416".equals(code)) {
            msg = "request not allow";
        }
        // A JSON syntax failure keeps its message and is only logged; an SSL handshake failure
        // gets the generic network hint, replacing even the "416" text set above.
        if (throwable instanceof JsonSyntaxException) {
            LogUtils.w("JsonSyntaxException code = " + code + " | msg = " + msg);
        } else if (throwable instanceof SSLHandshakeException) {
            msg = "Please check your network";
        }

        return msg;
    }

    /**
     * Sends the unwrapped throwable to whatever consumer ErrorInfo.DefaultErrorConsumer currently
     * holds; a null throwable is ignored.
     */
    public static void reportError(@Nullable Throwable throwable) {
        if (throwable == null) {
            return;
        }
        ErrorInfo.DefaultErrorConsumer.dispatch(unwrap(throwable));
    }

    /**
     * Anything thrown by the connectivity lookup counts as offline, so an UnknownHostException is
     * then described as no connection.
     */
    public static boolean isOffline() {
        try {
            return !NetworkUtils.isConnected(FobApp.getAppContext());
        } catch (Throwable ignore) {
            return true;
        }
    }
}
