/*
 * An accept loop on a filesystem Unix socket: run binds once, then handles one connection at a
 * time until stopThread clears the flag and closes the server socket to unblock accept.
 */
package com.dralarex.shadowsocks;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.tordevio.core.log.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Serves the native processes' protect requests: each sends a socket's fd over BASE/protect_path,
 * the service protects it from the tunnel and answers 0 (done) or 1 (failed).
 */
public class ShadowsocksVpnThread extends Thread {
    private final ShadowsocksVpnService service;
    private volatile boolean running = true;
    private LocalServerSocket serverSocket;

    public ShadowsocksVpnThread(ShadowsocksVpnService service) {
        super("ShadowsocksVpnThread");
        this.service = service;
    }

    @Override
    public void run() {
        String path = Constants.Path.BASE + "/protect_path";
        try {
            // Removes a socket file left by an earlier run, because binding to an existing path
            // fails.
            new File(path).delete();
            LocalSocket localSocket = new LocalSocket();
            localSocket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
        } catch (Throwable e) {
            // Without the socket no protect requests are served, and the thread simply ends.
            LogUtils.e("ShadowsocksVpnThread unable to bind " + e);
            return;
        }
        while (running) {
            try (LocalSocket socket = serverSocket.accept()) {
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();
                // One byte is read first because ancillary descriptors arrive with data and are
                // only available after a read.
                input.read();
                FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                boolean protectedFd = false;
                if (fds != null && fds.length > 0) {
                    // The descriptor's integer value is read through reflection on FileDescriptor,
                    // since VpnService.protect takes an int.
                    Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
                    int fd = (Integer) getInt.invoke(fds[0]);
                    protectedFd = service.protect(fd);
                }
                output.write(protectedFd ? 0 : 1);
            } catch (Throwable e) {
                // After stopThread the closed socket makes accept throw; the flag is already
                // false, so that expected error is not logged and the loop exits.
                if (running) {
                    LogUtils.e("ShadowsocksVpnThread " + e);
                }
            }
        }
    }

    public void stopThread() {
        // Cleared before closing so the resulting accept failure is treated as shutdown.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable e) {
            LogUtils.e("ShadowsocksVpnThread close " + e);
        }
        interrupt();
    }
}
