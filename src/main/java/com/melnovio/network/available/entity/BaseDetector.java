/*
 * Base for detectors that probe one line and report a single outcome. Subclasses implement start
 * and stop, and call finish or reportUdp from their callbacks.
 */
package com.melnovio.network.available.entity;

import com.tordevio.core.log.LogUtils;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.entity.line.LineInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseDetector {

    /**
     * The first call to finish or reportUdp sets this through compareAndSet, so each detector
     * makes at most one report, even when callbacks race on different threads. Every later call
     * does nothing.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);
    protected LineInfo line;
    protected String tag;

    protected BaseDetector(LineInfo line, String key) {
        this.line = line;
        this.tag = key;
    }

    abstract public void stop();

    abstract public void start();

    protected void finish(boolean isSuccess) {
        if (reported.compareAndSet(false, true)) {
            // available stores 1 for success and 0 for failure. LineChecker.setAvailable then reads
            // that stored flag back.
            line.getQuality().setAvailable(isSuccess ? 1 : 0);
            AvailableResult result = new AvailableResult(isSuccess, line);
            LineChecker.getInstance().setAvailable(line.id, line.getQuality().getAvailable());
            DetectEvent detectEvent = new DetectEvent(tag, result, BaseDetector.this);
            EventBus.getDefault().post(detectEvent);
        }
    }

    /**
     * Stores the UDP stats on the line and in LineChecker, then logs them; unlike finish, it posts
     * no event.
     */
    protected void reportUdp(UdpingResult result) {
        if (reported.compareAndSet(false, true)) {
            line.getQuality().setUdpStats(result);
            LineChecker.getInstance().setUdpingResult(line.id, result);
            LogUtils.d(result.toString());
        }
    }
}
