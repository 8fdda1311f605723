/*
 * Lazily creates one shared instance and formats names for log zip archives from the device name,
 * a log source, the user ID and the app version. LogSource lists the source values, and the filter
 * accepts any file whose name ends in .zip.
 */
package com.melnovio.report;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.melnovio.network.UserSession2;
import com.melnovio.network.api.NetworkConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogZipManager {
    private static volatile LogZipManager instance;
    private FilenameFilter fileFilter = (dir, name) -> acceptZip(dir, name);

    private LogZipManager() {
    }

    public static LogZipManager getInstance() {
        if (instance == null) {
            synchronized (TikReport.class) {
                if (instance == null) {
                    instance = new LogZipManager();
                }
            }
        }
        return instance;
    }

    private String buildZipPath(String logSource) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA);
        String dateStr = simpleDateFormat.format(new Date());
        // Fields are joined by hyphens and the fourth is empty, so the result looks like
        // DEVICE-click-42--<timestamp>-V<version>.zip, with a double hyphen. Locale.US keeps the
        // user ID in ASCII digits.
        String logZipPath = String.format(Locale.US,
                "%s-%s-%d-%s-%s-%s%s",
                NetworkConstants.DEVICE,
                logSource,
                UserSession2.getInstance().getUserId(),
                "",
                dateStr,
                "V" + AppUtils.getVersionName(FobApp.getAppContext()),
                ".zip");
        LogUtils.i("getLogZipPath = " + logZipPath);
        return logZipPath;
    }

    private static boolean acceptZip(File dir, String name) {
        return name.endsWith(".zip");
    }


    public interface LogSource {
        String CLICK = "click";
        String SERVER = "server";
        String FEEDBACK = "feedback";
    }
}
