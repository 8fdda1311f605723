package com.github.kr328.clash.common.util;

/**
 * Stand-in for the Clash service module's traffic helpers (outside code): the core reports upload
 * and download as one long, upload in the high 32 bits and download in the low 32 bits.
 */
public final class Traffic {
    private Traffic() {
    }

    public static long pack(long upload, long download) {
        return (upload << 32) | (download & 0xFFFFFFFFL);
    }

    public static long upload(long traffic) {
        return traffic >>> 32;
    }

    public static long download(long traffic) {
        return traffic & 0xFFFFFFFFL;
    }
}
