/*
 * Presents a VpnLiveInfo record through the LiveCheckInfo interface for the live-check report
 * built in ShadowsocksVpnConnector. Each getter forwards one value, and nothing is copied, so
 * every call reads the wrapped record as it is at that moment.
 */
package com.melnovio.vpn.ss;

import com.dralarex.shadowsocks.database.VpnLiveInfo;

import stats.LiveCheckInfo;

public class LiveInfoAdapter implements LiveCheckInfo {
  private final VpnLiveInfo info;

  public LiveInfoAdapter(VpnLiveInfo vpnLiveInfo) {
    this.info = vpnLiveInfo;
  }

  @Override
  public long getLogTime() {
    return info.getLogTime();
  }

  @Override
  public boolean isLastTimeSuccess() {
    // Three values come straight from public fields of VpnLiveInfo rather than getters; a null
    // record fails only when a method is first called.
    return info.lastTimeSuccess;
  }

  @Override
  public String getServerIp() {
    return info.getServerIp();
  }

  @Override
  public int getSuccessTimes() {
    return info.getSuccessTimes();
  }

  @Override
  public boolean isKillSwitchExit() {
    return info.killSwitchExit;
  }

  @Override
  public String getConnectMode() {
    return info.connectMode;
  }

  @Override
  public int getCheckTimes() {
    return info.getCheckTimes();
  }

  @Override
  public long getDuration() {
    return info.getDuration();
  }
}
