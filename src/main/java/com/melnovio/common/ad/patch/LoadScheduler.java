/*
 * Runs AdRoundLoader.refresh on the main thread five seconds after schedule, and again every five
 * seconds while refresh reports more rounds. Each loader is its own message token, so cancel
 * removes its pending message.
 */
package com.melnovio.common.ad.patch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * 在主线程上每 5 秒触发一次 {@link AdRoundLoader} 的下一轮加载。
 */
public class LoadScheduler implements Handler.Callback {

    private final Handler handler = new Handler(Looper.getMainLooper(), this);

    private void scheduleRetry(AdRoundLoader loader) {
        Message msg = Message.obtain(handler, 0, loader);
        // Removing before sending replaces any pending message for this loader; the new message is
        // not queued yet, so it survives.
        handler.removeCallbacksAndMessages(loader);
        handler.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(5L));
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        AdRoundLoader loader = (AdRoundLoader) msg.obj;
        if (loader != null) {
            if (loader.refresh()) {
                scheduleRetry(loader);
            }
            return true;
        }

        return false;
    }

    public void schedule(AdRoundLoader loader) {
        scheduleRetry(loader);
    }

    public void cancel(AdRoundLoader loader) {
        handler.removeCallbacksAndMessages(loader);
    }
}
