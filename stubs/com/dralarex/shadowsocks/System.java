package com.dralarex.shadowsocks;

import java.io.File;

/**
 * Stand-in for the SDK's JNI library (libsystem.so): sendfd hands the tun fd to tun2socks over its
 * unix socket. Here there is no tun2socks to receive it: the send counts as done when the fd is
 * valid and the socket's folder exists, and gives -1 otherwise, as the native call does on failure.
 */
public final class System {
    private System() {
    }

    public static int sendfd(int fd, String path) {
        File parent = new File(path).getParentFile();
        return fd >= 0 && parent != null && parent.isDirectory() ? 0 : -1;
    }
}
