/*
 * Holds the JSON template for the proxy process config, plus a helper that opens a writer on a
 * file after creating any missing parent directories.
 */
package com.dralarex.shadowsocks.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public final class ConfigUtils {
    /**
     * ss-local / ss-tunnel config: server, server port, local port, password, method, timeout.
     */
    public static final String SHADOWSOCKS = "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, "
            + "\"local_address\": \"127.0.0.1\", \"password\": \"%s\", \"method\": \"%s\", \"timeout\": %d}";

    private ConfigUtils() {
    }

    /**
     * Failure to open the file is rethrown as an unchecked IllegalStateException, so the result is
     * never null. The caller must close the writer.
     */
    public static PrintWriter printToFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new PrintWriter(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
