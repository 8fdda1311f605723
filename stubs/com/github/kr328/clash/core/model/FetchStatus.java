package com.github.kr328.clash.core.model;

import android.os.Parcel;

/**
 * Stand-in for the Clash core's profile-fetch progress (outside code).
 */
public class FetchStatus {
    private final String action;
    private final int progress;

    public FetchStatus(String action, int progress) {
        this.action = action;
        this.progress = progress;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeInt(progress);
    }
}
