/*
 * Checks a line by opening a WebSocket to its sswURL with a detect header. A completed handshake
 * reports success and a failure reports failure, and the socket is then torn down. Messages and
 * close notifications go to the base listener and are otherwise ignored.
 */
package com.melnovio.network.available.entity;

import androidx.annotation.NonNull;

import com.melnovio.network.entity.line.LineInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketDetector extends BaseDetector {

    private final OkHttpClient client;
    private WebSocket webSocket;
    private boolean stopped = false;

    public WebSocketDetector(LineInfo line, String key, OkHttpClient client) {
        super(line, key);
        this.client = client;
    }

    /**
     * Does nothing before start has created a socket. cancel ends the connection at once and close
     * is still attempted; any exception from either is printed and swallowed.
     */
    private void closeWebSocket() {
        if (webSocket == null) {
            return;
        }


        try {
            webSocket.cancel();
            webSocket.close(1000, "close no reason");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        stopped = true;
        closeWebSocket();
    }

    /**
     * Clearing stopped lets this run report, within the base class's limit of one report per
     * instance.
     */
    @Override
    public void start() {
        stopped = false;
        Request request = new Request.Builder()
                .url(line.sswURL)
                .addHeader("Shadowsocks-Type", "detect")
                .build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                finish(false);
                closeWebSocket();
            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                super.onMessage(webSocket, text);
            }

            @Override
            public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                super.onOpen(webSocket, response);
                // finish has to run before stop: stop sets stopped, and the overridden finish
                // returns early once it is set, so swapping the two calls would drop the success
                // report.
                finish(true);
                stop();

            }

            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                super.onClosed(webSocket, code, reason);
            }
        });
    }

    @Override
    protected void finish(boolean isSuccess) {
        if (stopped) {
            return;
        }
        super.finish(isSuccess);
    }

}
