/*
 * Implements every socket callback by logging only, so a subclass overrides just the events it
 * needs. The tag given to the constructor labels each log line.
 */
package com.melnovio.network.available.socket;

import com.tordevio.core.log.LogUtils;

/**
 * SocketListener 的适配器抽象类。
 *
 * <p>所有回调都提供了默认实现，默认实现只打印日志。</p>
 *
 */
public abstract class SocketListenerAdapter implements SocketListener {

    String tag;

    public SocketListenerAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void onError(Throwable e) {
        // Interruptions are logged at debug level, all other errors at warning level.
        if (e instanceof InterruptedException) {
            LogUtils.d(tag, "InterruptedException ");
        } else {
            LogUtils.w(tag, "connFaild = " + e);
        }
    }

    @Override
    public void onClose() {
        LogUtils.d(tag, "connClose = ");
    }

    @Override
    public void onData(byte[] buffer, int offset, int lenght) {
        // Logs the array's toString and the offset and length, not the bytes received.
        LogUtils.i(tag, "recv data length = " + buffer.toString() + " offset => " + offset + " | szie = " + lenght);

    }

    @Override
    public void onConnect() {
        LogUtils.d(tag, "connSuccess = ");
    }

    @Override
    public void onWrite(byte[] data) {
        LogUtils.d(tag, "writeSuccess = " + data.toString());
    }
}
