/*
 * Replaces the process-wide default uncaught exception handler with one that marks the crash in
 * CrashFlag, logs the running process names, the resumed activity and the exception, flushes the
 * logs, and then hands the exception to the handler that was installed before it. The previous
 * handler is captured in the constructor, and install builds the handler before setting it, so the
 * captured one is whatever was set before install ran. FobApp calls install during onCreate.
 */
package com.tordevio.core.crash;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogManager;
import com.tordevio.core.log.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * 自定义错误处理器安装。
 *
 * @see Thread.UncaughtExceptionHandler
 * @see MyUncaughtExceptionHandler
 */

public class CrashHandler {
    public static void install() {
        // Calling this again wraps the handler again, so each earlier handler still runs,
        // innermost last.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
    }

    private static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final String tag;
        // 原来的默认处理器
        private Thread.UncaughtExceptionHandler defaultHandler;

        public MyUncaughtExceptionHandler() {
            this.tag = "MyUEH";
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The flag is written first, before any logging that could fail, so the next launch
            // can see the crash.
            CrashFlag.setLastCrash(true);

            if (ex != null) {
                dumpState();

                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                // 将异常信息写入日志
                LogUtils.uncaughtException(ex);
            }

            // Flushing before the default handler runs matters because that handler usually ends
            // the process, and any buffered log would be lost.
            LogManager.flush();
            // 交给原来的处理器处理
            defaultHandler.uncaughtException(thread, ex);
        }

        private void dumpState() {
            // Uses the static application context, so it depends on FobApp having set that
            // context.
            ActivityManager activityManager = (ActivityManager) FobApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null){
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes != null && !processes.isEmpty()) {
                    for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                        LogUtils.i(tag, processInfo.processName);
                    }
                }
            }

            // Only an activity that is resumed at the moment of the crash is reported, since a
            // pause clears the record.
            Activity currentActivity = ActivityStack.getInstance().getResumedActivity();
            if (currentActivity != null) {
                LogUtils.e("Exception occur currentActivity is == " + currentActivity.getClass().getSimpleName());
            }
        }
    }
}
