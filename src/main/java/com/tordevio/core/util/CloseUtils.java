/*
 * Closes a resource while ignoring null and any exception thrown by close, for use in cleanup
 * paths.
 */
package com.tordevio.core.util;

import java.io.Closeable;

public final class CloseUtils {
    private CloseUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }
}
