/*
 * Checks a line by opening a TCP connection to its address and detect port. A connect reports
 * success and an error reports failure; in both cases the socket is then closed. Reports go
 * through BaseDetector.finish, which allows one per instance.
 */
package com.melnovio.network.available.entity;

import com.melnovio.network.available.LineChecker;
import com.melnovio.network.available.socket.BaseSocketClient;
import com.melnovio.network.available.socket.SocketListenerAdapter;
import com.melnovio.network.entity.line.LineInfo;

import java.util.concurrent.ExecutorService;

public class SocketLineDetector extends BaseDetector {

    private int timeoutMs = LineChecker.TIMEOUT_MS;
    private SocketListenerAdapter socketListener = null;
    private BaseSocketClient socketClient;
    /**
     * stop sets this and start clears it; while it is set, the overridden finish drops results, so
     * a callback that arrives after stop reports nothing.
     */
    private boolean stopped = false;

    public SocketLineDetector(LineInfo line, String key, ExecutorService executor) {
        super(line, key);
        initSockets(executor);
    }

    private void initSockets(ExecutorService executor) {
        socketListener = new SocketListenerAdapter("TCP|IP=" + line.ipaddr) {
            @Override
            public void onConnect() {
                super.onConnect();
                SocketLineDetector.this.finish(true);
                SocketLineDetector.this.closeSocket();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                SocketLineDetector.this.finish(false);
                SocketLineDetector.this.closeSocket();
            }

        };

        // fall back to port 8003 when the line has no detect port
        int port = line.detectPort <= 0 ? 8003 : line.detectPort;
        socketClient = new BaseSocketClient(line.ipaddr, port, timeoutMs, socketListener);

        socketClient.setExecutor(executor);
        socketClient.setStopRequested(true);
    }

    @Override
    public void stop() {
        stopped = true;
        closeSocket();
    }

    /**
     * Clearing stopped lets a later start report again, but only if the base class has not already
     * taken this instance's single report.
     */
    @Override
    public void start() {
        stopped = false;
        socketClient.connect(null);
    }

    @Override
    protected void finish(boolean isSuccess) {
        if (stopped) {
            return;
        }
        super.finish(isSuccess);
    }

    private void closeSocket() {
        socketClient.close();
    }

}
