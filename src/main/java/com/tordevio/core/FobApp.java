/*
 * Base Application for the app: it records the application Context in a static field that other
 * classes read through getAppContext(), and it asks the subclass for a channel and app key, which
 * it keeps in static fields. onCreate runs the startup steps in a fixed order: process-specific
 * preference naming, crash handler install, activity lifecycle tracking and log setup. Every
 * activity lifecycle event is forwarded to the ActivityStack singleton, which keeps the activity
 * list, the started count and the resumed activity.
 */
package com.tordevio.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Process;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.crash.CrashHandler;
import com.tordevio.core.log.LogManager;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.PreferenceUtils;

public abstract class FobApp  extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Simple name of the concrete subclass, used as the log tag for the lifecycle messages.
     */
    private final String tag;

    public static String appKey;

    public static String channel = "";
    public FobApp(){
        tag = getClass().getSimpleName();
    }

    @Override
    protected final void attachBaseContext(Context base) {
        // Set here so the static context is non-null even if a subclass's initBaseContext runs
        // code before it calls this class's version.
        appContext = base;
        initBaseContext(base);
    }

    /**
     * Must not be called before attachBaseContext, because appContext is still null until then.
     */
    protected boolean isMainProcess() {
        int pid = Process.myPid();
        // The main process name equals the package name; other processes have names with a suffix,
        // so the comparison is false for them.
        return AppUtils.getProcessName(pid).equals(appContext.getPackageName());
    }

    /**
     * Subclasses may override this, but they must call super; it is the only place
     * super.attachBaseContext runs, so without it the base context is never attached.
     */
    protected void initBaseContext(Context base) {
        appContext = this;
        super.attachBaseContext(base);
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Channel and key are filled before the later steps so code that reads FobApp.channel or
        // FobApp.appKey during startup sees the values.
        channel = getChannel();
        appKey = getAppKey();
        // The preference file is switched before CrashHandler is installed, so crash flags written
        // from other processes go to each process's own file.
        if (!isMainProcess()) {
            // 非主进程使用独立的偏好文件
            PreferenceUtils.setPreferenceName("share_" + AppUtils.getProcessName(Process.myPid()));
        }
        CrashHandler.install();
        registerActivityCallbacks();
        LogManager.init(this);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        try {
            // Android throws IllegalArgumentException when the connection is not bound; this
            // override logs the exception and continues.
            super.unbindService(conn);
        } catch (Exception e) {
            LogUtils.e("unbindService but throw Exception => " + e);
        }
    }


    public static Context getAppContext() {
        return appContext;
    }

    protected abstract String getChannel();

    protected abstract String getAppKey();

    /**
     * Each created activity is added to the stack and each destroyed one is removed; started and
     * stopped adjust a counter, while resumed and paused set and clear the resumed activity.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().addActivity(activity);
                LogUtils.i(tag, "onCreate = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtils.i(tag, "onStarted = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().incrementStartedCount();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LogUtils.i(tag, "onResumed = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().setResumedActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LogUtils.i(tag, "onPaused = %s", activity.getClass().getSimpleName());
                ActivityStack.getInstance().clearResumed(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ActivityStack.getInstance().decrementStartedCount();
                LogUtils.i(tag, "onStop = %s", activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
                LogUtils.i(tag, "onDestroy = %s", activity.getClass().getSimpleName());
            }
        });
    }
}
