/*
 * String-only Parcelable for a session's traffic summary, filled through the no-argument
 * constructor and setters on one side and rebuilt from the parcel on the other, as
 * IShadowsocksCallback.onLastTimeTraffic carries it.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic of one finished session, in the string form the traffic report sends.
 */
public class TrafficUploadInfo implements Parcelable {
    /**
     * Every value is a String, and null is allowed: writeString and readString carry null through
     * unchanged.
     */
    private String logTime;
    private String duration;
    private String serverIP;
    private String topDownload;
    private String topUpload;
    private String medianDownload;
    private String medianUpload;
    private String downloadTotal;
    private String uploadTotal;

    /**
     * Leaves all nine fields null until the setters fill them.
     */
    public TrafficUploadInfo() {
    }

    /**
     * Reads the nine strings in the order writeToParcel writes them; e.g. swapping duration and
     * serverIP on one side only would put the IP into duration.
     */
    protected TrafficUploadInfo(Parcel in) {
        logTime = in.readString();
        duration = in.readString();
        serverIP = in.readString();
        topDownload = in.readString();
        topUpload = in.readString();
        medianDownload = in.readString();
        medianUpload = in.readString();
        downloadTotal = in.readString();
        uploadTotal = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(logTime);
        dest.writeString(duration);
        dest.writeString(serverIP);
        dest.writeString(topDownload);
        dest.writeString(topUpload);
        dest.writeString(medianDownload);
        dest.writeString(medianUpload);
        dest.writeString(downloadTotal);
        dest.writeString(uploadTotal);
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by IShadowsocksCallback.Stub.onTransact after the presence marker to rebuild the object
     * in the client.
     */
    public static final Creator<TrafficUploadInfo> CREATOR = new Creator<TrafficUploadInfo>() {
        @Override
        public TrafficUploadInfo createFromParcel(Parcel in) {
            return new TrafficUploadInfo(in);
        }

        @Override
        public TrafficUploadInfo[] newArray(int size) {
            return new TrafficUploadInfo[size];
        }
    };

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getTopDownload() {
        return topDownload;
    }

    public void setTopDownload(String topDownload) {
        this.topDownload = topDownload;
    }

    public String getTopUpload() {
        return topUpload;
    }

    public void setTopUpload(String topUpload) {
        this.topUpload = topUpload;
    }

    public String getMedianDownload() {
        return medianDownload;
    }

    public String getMedianUpload() {
        return medianUpload;
    }

    public String getDownloadTotal() {
        return downloadTotal;
    }

    public void setDownloadTotal(String downloadTotal) {
        this.downloadTotal = downloadTotal;
    }

    public String getUploadTotal() {
        return uploadTotal;
    }

    public void setUploadTotal(String uploadTotal) {
        this.uploadTotal = uploadTotal;
    }

    @Override
    public String toString() {
        // Lists only the server, duration and totals; the peak, median and log time values stay
        // out of log lines.
        return "TrafficUploadInfo{serverIP=" + serverIP + ", duration=" + duration + ", downloadTotal="
                + downloadTotal + ", uploadTotal=" + uploadTotal + "}";
    }
}
