/*
 * Presents a TrafficUploadInfo record through the stats.TrafficInfo interface for the traffic
 * report built in ShadowsocksVpnConnector. Each getter forwards one string value, and the record
 * is read at call time, not copied when the adapter is built.
 */
package com.melnovio.vpn.ss;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;

public class TrafficReportAdapter implements stats.TrafficInfo {
  private final TrafficUploadInfo info;

  public TrafficReportAdapter(TrafficUploadInfo trafficUploadInfo) {
    this.info = trafficUploadInfo;
  }

  @Override
  public String getLogTime() {
    return info.getLogTime();
  }

  @Override
  public String getDownloadTotal() {
    return info.getDownloadTotal();
  }

  @Override
  public String getMedianDownload() {
    return info.getMedianDownload();
  }

  @Override
  public String getTopUpload() {
    return info.getTopUpload();
  }

  @Override
  public String getServerIp() {
    // The interface's getServerIp reads the record's getServerIP; a null record fails only when a
    // getter is first called.
    return info.getServerIP();
  }

  @Override
  public String getMedianUpload() {
    return info.getMedianUpload();
  }

  @Override
  public String getTopDownload() {
    return info.getTopDownload();
  }

  @Override
  public String getDuration() {
    return info.getDuration();
  }

  @Override
  public String getUploadTotal() {
    return info.getUploadTotal();
  }
}
