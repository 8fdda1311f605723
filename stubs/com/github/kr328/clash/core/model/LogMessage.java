package com.github.kr328.clash.core.model;

import android.os.Parcel;

/**
 * Stand-in for the Clash core's log line (outside code).
 */
public class LogMessage {
    private final String level;
    private final String message;

    public LogMessage(String level, String message) {
        this.level = level;
        this.message = message;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(level);
        dest.writeString(message);
    }
}
