/*
 * Every public overload funnels into the private three-argument show, which drops a null context
 * or empty text and then posts the toast to one handler on the main looper. The single-argument
 * overloads take FobApp's application context.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordevio.core.FobApp;

/**
 * Toasts, posted to the main looper so that any thread may call them.
 */
public final class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void show(String msg) {
        show(FobApp.getAppContext(), msg);
    }

    public static void show(int resId) {
        show(FobApp.getAppContext(), resId);
    }

    public static void show(Context context, int resId) {
        // The resource id is resolved here, on the caller's thread and before the empty check, so
        // an unknown id throws instead of being silently dropped.
        show(context, context.getString(resId));
    }

    public static void show(Context context, CharSequence msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, CharSequence msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, CharSequence msg, int duration) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context is used so a pending toast does not hold an activity after it is
        // gone; a context without one is used as given.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Posting even from the main thread means the toast appears after the current message
        // finishes, never during this call.
        MAIN.post(() -> Toast.makeText(app, msg, duration).show());
    }
}
