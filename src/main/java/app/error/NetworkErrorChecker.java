/*
 * Decides whether a failed network call is worth retrying. There is no retry when no active
 * network is available, when the error or its cause is a TikServerException, or when the error is
 * a JsonSyntaxException. Other errors retry, except socket timeouts, which retry only when the
 * message is non-empty and either does not contain "connect to" or contains the current API URL.
 */
package app.error;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.google.gson.JsonSyntaxException;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.error.TikServerException;

import java.net.SocketTimeoutException;

public class NetworkErrorChecker {

    public static boolean shouldRetry(Throwable t) {

        if (!isNetworkAvailable(FobApp.getAppContext()) || t instanceof TikServerException || t.getCause() instanceof TikServerException || t instanceof JsonSyntaxException) {
            return false;
        }

        boolean ret = true;

        // A timeout only counts when its message does not name a connection to another host
        if (t instanceof SocketTimeoutException || t.getCause() instanceof SocketTimeoutException) {
            // Either message check below can turn ret back on; if neither qualifies the result
            // stays false, as for a timeout whose non-empty message says it could not connect to a
            // host other than ApiUrls.getCurrentUrl().
            ret = false;
            if (t instanceof SocketTimeoutException) {
                String message = t.getMessage();
                if (!TextUtils.isEmpty(message)
                        && (!message.contains("connect to") || message.contains(ApiUrls.getCurrentUrl()))) {
                    ret = true;
                }
            }
            if (t.getCause() instanceof SocketTimeoutException) {
                String message = t.getCause().getMessage();
                if (!TextUtils.isEmpty(message)
                        && (!message.contains("connect to") || message.contains(ApiUrls.getCurrentUrl()))) {
                    ret = true;
                }
            }

        }

        return ret;
    }


    /**
     * 检查网络是否已连接
     */
    public static boolean isNetworkAvailable(Context context) {

        // A null context or no active network reads as unavailable; otherwise the answer is
        // NetworkInfo.isAvailable of the active network.
        if (null != context) {

            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = connectivity.getActiveNetworkInfo();

            if (null != info) {
                return info.isAvailable();
            }
        }
        return false;
    }
}
