/*
 * Reads and writes whole UTF-8 text files at paths the caller gives, and getStorageDir supplies
 * the app's own folder. A failed read returns null, and a failed write is silently dropped.
 */
package com.tordevio.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The app's external files folder when there is one, else its internal files folder.
     */
    public static String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        // Also null for a directory, since isFile is false for one.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFile(String data, String path, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked. If it fails, opening the stream throws and the
            // write is skipped.
            parent.mkdirs();
        }
        // append true adds to the end of the file, and false replaces its contents.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
            // storage may be unavailable; the preference copy remains
        }
    }
}
