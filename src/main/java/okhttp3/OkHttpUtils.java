/*
 * The result depends on the throwable's type alone: an HttpException or a subclass gives 1, an
 * IOException 0.
 */
package okhttp3;

import com.melnovio.network.api.error.HttpException;

/**
 * Sorts a failed probe: 1 when the host answered with an HTTP error (it is reachable, so the failure
 * is not transient), 0 for any other failure.
 */
public class OkHttpUtils {
    public static int detectErrorType(Object call, Throwable error) {
        return error instanceof HttpException ? 1 : 0;
    }
}
