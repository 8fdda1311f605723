/*
 * Moves one session's liveness-check figures between components as a Parcelable. The protected
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * uses that constructor to rebuild instances.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Liveness checks of one session: times in seconds, counts of probe rounds.
 */
public class VpnLiveInfo implements Parcelable {
    public long logTime;
    public long duration;
    public int checkTimes;
    public int successTimes;
    public boolean lastTimeSuccess;
    public boolean killSwitchExit;
    public String serverIp;
    public String connectMode;

    public VpnLiveInfo() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Adding, removing or reordering
     * a field on only one side shifts every later read.
     */
    protected VpnLiveInfo(Parcel in) {
        logTime = in.readLong();
        duration = in.readLong();
        checkTimes = in.readInt();
        successTimes = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false, so any non-zero value reads back as
        // true.
        lastTimeSuccess = in.readInt() != 0;
        killSwitchExit = in.readInt() != 0;
        // A null string written by writeString reads back as null, so serverIp and connectMode may
        // be null after a round trip.
        serverIp = in.readString();
        connectMode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(logTime);
        dest.writeLong(duration);
        dest.writeInt(checkTimes);
        dest.writeInt(successTimes);
        dest.writeInt(lastTimeSuccess ? 1 : 0);
        dest.writeInt(killSwitchExit ? 1 : 0);
        dest.writeString(serverIp);
        dest.writeString(connectMode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VpnLiveInfo> CREATOR = new Creator<VpnLiveInfo>() {
        @Override
        public VpnLiveInfo createFromParcel(Parcel in) {
            return new VpnLiveInfo(in);
        }

        @Override
        public VpnLiveInfo[] newArray(int size) {
            return new VpnLiveInfo[size];
        }
    };

    public long getLogTime() {
        return logTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getCheckTimes() {
        return checkTimes;
    }

    public int getSuccessTimes() {
        return successTimes;
    }

    public String getServerIp() {
        return serverIp;
    }

    @Override
    public String toString() {
        // Leaves out logTime, lastTimeSuccess, killSwitchExit and connectMode.
        return "VpnLiveInfo{serverIp=" + serverIp + ", checkTimes=" + checkTimes + ", successTimes=" + successTimes
                + ", duration=" + duration + "}";
    }
}
