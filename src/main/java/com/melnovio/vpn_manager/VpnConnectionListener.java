/*
 * Each callback returns after one call to a singleton with no thread switch, so it runs on
 * whichever thread the proxy engine calls it from.
 */
package com.melnovio.vpn_manager;

import app.proxy.ConnectionListener;

import com.melnovio.network.ConnectManager;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.report.TikReport;
import com.tordevio.core.log.LogUtils;

/**
 * The app's connection listener: a reset (the engines were stopped) ends the line's session on the
 * backend, the config request's path (and its error) goes into the connect report, the other steps
 * are logged.
 */
public class VpnConnectionListener implements ConnectionListener {
    @Override
    public void onReset() {
        ConnectManager.getInstance().disconnect();
    }

    @Override
    public void onRegionSelected(RegionList.Region region) {
        // String concatenation uses the object's toString, and a null argument logs as "null".
        LogUtils.i("region selected => " + region);
    }

    @Override
    public void onLineSelected(LineInfo line, String state) {
        LogUtils.i("line selected => " + line + " " + state);
    }

    @Override
    public void onStop() {
        LogUtils.i("connection stop");
    }

    @Override
    public void onError(String path, Throwable throwable) {
        TikReport.getInstance().getConnectBuilder().setSupplierPath(path, throwable);
    }

    @Override
    public void onInfo(String msg) {
        LogUtils.i(msg);
    }
}
