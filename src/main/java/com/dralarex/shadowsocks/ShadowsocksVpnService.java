/*
 * Runs the VPN side of the proxy: it builds the tun interface from an SsConfig, passes the tun
 * descriptor to a local socket path, and starts the helpers that carry traffic. startRunner drives
 * the connect path. It stores the config, kills any previous process through SsOperator and
 * offsets the local port. It then calls handleConnection, which runs startVpn and buildVpn
 * followed by sendFd. On success it starts ShadowsocksVpnThread, traffic reporting and an optional
 * liveness check. stopRunner undoes these steps and closes the descriptor. The fields conn,
 * config, vpnThread and mFobLive are shared between the two paths, and progress is reported
 * through changeState and showNotification.
 */
package com.dralarex.shadowsocks;

import app.proxy.LocalProxyManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.netlive.FobLive;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.dralarex.shadowsocks.trafficstats.FobTraffic;
import com.dralarex.shadowsocks.utils.SsUtils;
import com.melnovio.vpn.ss.R;

import java.io.IOException;
import java.util.Locale;

public class ShadowsocksVpnService extends BaseService {
    private static final String TAG = ShadowsocksVpnService.class.getSimpleName();

    private static final int SHADOWSOCKS_STATUS = 10001;

    public static final int defaultLocalPort = 1080;

    private ShadowsocksVpnThread vpnThread;

    /**
     * Tun descriptor returned by establish. It is null while no interface exists, and startVpn
     * treats null as a failed build.
     */
    ParcelFileDescriptor conn = null;

    private SsConfig config = null;

    private volatile boolean isGtsRunning;

    private FobLive mFobLive;

    /**
     * Static offset added to config.localPort on every startRunner. It is shared by all instances
     * in the process and always lies between 0 and 10.
     */
    private static int alterPort = 0;

    /**
     * Cycles the offset through 0 to 10: for example, 10 becomes 11 and then wraps to 0.
     */
    public static void alterPort() {
        alterPort++;
        if (alterPort > 10) {
            alterPort = 0;
        }
    }

    @Override
    public Context getContext() {
        return getBaseContext();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Configures the builder in this order: session, MTU, IPv4 /24 address, DNS, IPv6, per-app
     * rules and routes, and then establishes the interface. On success conn holds the descriptor.
     * On failure conn is null and the state is ERROR, except for the single per-app retry in the
     * catch block.
     */
    private void buildVpn() {
        Builder builder = new Builder();
        builder.setSession(config.name)
                .setMtu(Constants.Default.VPN_MTU)
                .addAddress(String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1"), 24);
        // A DNS server is added only for non-websocket configs with remote DNS enabled; otherwise
        // the system's DNS settings stay in effect.
        if (!config.isWebSocket() && config.isRemoteDns) {
            builder.addDnsServer(config.getDnsIp());
        }
        if (config.isIpv6()) {
            LogUtils.i("add ipv6 !!!!!");
            // The IPv6 address with prefix 126 and the route "::/0" send all IPv6 traffic into the
            // tunnel.
            builder.addAddress(String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "1"), 126);
            builder.addRoute("::", 0);
        }

        final boolean isSupportApp = config.isSupportApp;
        LogUtils.i("isSupportApp ==> " + isSupportApp);
        // Per-app rules need API 21 or later and isSupportApp. Without them, no app filter is set
        // and every app's traffic follows the routes.
        if (SsUtils.isLollipopOrAbove() && isSupportApp) {
            String directApps[];
            if (TextUtils.isEmpty(config.directApps)) {
                directApps = new String[0];
            } else {
                directApps = config.directApps.split(",");
            }

            boolean haveProxyApp = false;
            // The individual list applies only when the route is not ALL and proxyApps is set. In
            // normal mode, a name is allowed unless it is empty, appears in directApps (compared
            // ignoring case) or is this app. In bypass mode, every name is disallowed without
            // those checks.
            if (!Constants.Route.ALL.equals(config.route) && config.proxyApps) {
                String[] items = config.individual.split(",");
                for (String packageName : items) {
                    try {
                        LogUtils.i("bypass... " + config.bypass);
                        if (!config.bypass) {
                            if (!TextUtils.isEmpty(packageName) && isNotInArrays(directApps, packageName) && !packageName.equals(getPackageName())) {

                                builder.addAllowedApplication(packageName);
                                LogUtils.i("addAllowedApplication... " + packageName);
                                haveProxyApp = true;
                            }
                        } else {
                            builder.addDisallowedApplication(packageName);
                            LogUtils.i("addDisallowedApplication... " + packageName);
                        }
                    } catch (PackageManager.NameNotFoundException ex) {
                        LogUtils.e("Invalid package name" + ex);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }
            }
            // VpnService.Builder throws UnsupportedOperationException when allowed and disallowed
            // apps are mixed. Disallowed entries are therefore added only when no allowed app was
            // added, and this app then excludes itself from the tunnel.
            if (!haveProxyApp) {
                // Each name has its own try, so a failing name skips only that entry.
                for (String name : directApps) {
                    try {
                        LogUtils.i("addDisallowedApplication name = " + name);
                        builder.addDisallowedApplication(name);
                    } catch (PackageManager.NameNotFoundException ex) {
                        LogUtils.e("Invalid package name" + ex);
                    } catch (UnsupportedOperationException e) {
                        LogUtils.e("UnsupportedOperationException");
                    }
                }
                try {
                    if (!TextUtils.isEmpty(getPackageName())) {
                        LogUtils.i("addDisallowedApplication self = " + getPackageName());
                        builder.addDisallowedApplication(getPackageName());
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    changeProcess("Invalid package name" + ex);
                } catch (UnsupportedOperationException e) {
                    changeProcess("UnsupportedOperationException");
                }
            }

        } else {
            LogUtils.w("remove all app  config !!!");
        }
        if (Constants.Route_PATH.ALL.equals(config.route_path)) {
            LogUtils.i("route_path is all add route 0.0.0.0 ~~~~~~~~~~");
            builder.addRoute("0.0.0.0", 0);
        } else if (Constants.Route_PATH.BYPASS.equals(config.route_path)) {
            LogUtils.i("route_path is bypass add route bypass_private_route ~~~~~~~~~~");
            String[] privateVlans = getResources().getStringArray(R.array.bypass_private_route);
            for (int i = 0; i < privateVlans.length; i++) {
                String[] privateVlan = privateVlans[i].split("/");
                builder.addRoute(privateVlan[0], Integer.parseInt(privateVlan[1]));
            }
        } else {
            LogUtils.w("route_path is old");
            if (Constants.Route.AI_PROXY.equals(config.route) || Constants.Route.BYPASS_CHN.equals(config.route)) {
                LogUtils.i("AI proxy route !!!!!!!! 智能应用模式");
                builder.addRoute("0.0.0.0", 0);
            } else {
                LogUtils.i("all route 全局模式");
                String[] privateVlans = getResources().getStringArray(R.array.bypass_private_route);
                for (int i = 0; i < privateVlans.length; i++) {
                    String[] privateVlan = privateVlans[i].split("/");
                    builder.addRoute(privateVlan[0], Integer.parseInt(privateVlan[1]));
                }
            }
        }
        // With remote DNS but no catch-all route, a /32 host route makes queries to the DNS server
        // enter the tunnel.
        if (!config.isWebSocket() && config.isRemoteDns && !Constants.Route_PATH.ALL.equals(config.route_path)) {
            builder.addRoute(config.getDnsIp(), 32);
        }

        try {
            LogUtils.i("startVpn.builder.establish().. ");
            conn = builder.establish();
            LogUtils.i("startVpn.builder.establish(),conn:" + conn);
            // establish returns null when the app is not prepared for VPN use, so that case is
            // reported as ERROR rather than thrown.
            if (conn == null) {
                LogUtils.i("error:builder.establish() get null?");
                changeProcess("error:builder.establish() get null?");
                changeState(Constants.State.ERROR);
            }
        } catch (Exception e) {
            LogUtils.e("error:builder.establish() get  " + e.getMessage());
            // With per-app rules on, a SecurityException or an INTERACT_ACROSS_USERS message
            // triggers a rebuild with isSupportApp false. The second pass skips per-app rules, so
            // this condition cannot match again and recursion is at most one level. String.valueOf
            // turns a null message into "null" so contains does not fail.
            if (isSupportApp && (e instanceof SecurityException
                    || String.valueOf(e.getMessage()).contains("android.permission.INTERACT_ACROSS_USERS"))) {
                changeState(Constants.State.NOT_SUPPORT_APP);
                config.isSupportApp = false;
                if (Constants.Route.AI_PROXY.equals(config.route)) {
                    config.route = Constants.Route.BYPASS_CHN;
                    LogUtils.i("switch route ai to bypass_chn");
                }
                buildVpn();
                LogUtils.i("buildVpn Again");
            } else {
                LogUtils.i("exception happen and stop");
                changeProcess("error: ShadowsocksVpnService vpn establish but fail: " + e.getMessage());
                changeState(Constants.State.ERROR, e.getMessage());
                showNotification(Constants.State.STOPPED);
                conn = null;
            }
        }
    }

    /**
     * Returns false if packageName matches any entry ignoring case; a null array gives true.
     */
    private boolean isNotInArrays(String[] directApps, String packageName) {
        if (directApps != null) {
            for (String directapp : directApps) {
                if (directapp.equalsIgnoreCase(packageName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The log flag is read from the stored config, but the parameter is what gets connected;
     * startRunner passes the same object. The last upload info is pushed before reconnecting.
     */
    private void processTraffic(SsConfig config) {
        if (this.config.isEnableLog()) {
            TrafficUploadInfo info = FobTraffic.get().getUploadInfo();
            if (info != null) {
                updateTrafficRate(info);
            }

            FobTraffic.get().connect(config);
        }
    }

    /**
     * Returns the tun descriptor, or -1 after stopRunner(true) when buildVpn produced no
     * interface. For non-GTS configs, the SsOperator process and tun2sock are started on that
     * descriptor before it is returned.
     */
    private int startVpn() throws PackageManager.NameNotFoundException {
        LogUtils.i("startVpn... ");
        changeState(Constants.State.CONNECTING);
        showNotification(Constants.State.CONNECTING);
        buildVpn();
        if (conn == null) {
            LogUtils.i("ShadowsocksVpnService startVpn stopRunner");
            stopRunner(true);
            return -1;
        }
        int fd = conn.getFd();
        if (!config.isGts()) {
            SsOperator.get().start(this);
            SsOperator.get().startTun2Sock(fd, this);
        }

        LogUtils.i("conn.getFd() " + fd);
        return fd;
    }

    public boolean handleConnection() {
        int fd = 0;

        try {
            // A descriptor of -1 makes sendFd fail immediately, so a failed build ends here as
            // ERROR and returns false.
            fd = startVpn();
            LogUtils.i("startVpn return:" + fd);
            if (!sendFd(fd)) {
                changeState(Constants.State.ERROR);
                LogUtils.w("error:!sendFd(fd)..");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("startVpn handleConnection error: " + e);
            changeState(Constants.State.ERROR);
            return false;
        }
        LogUtils.i("handleConnection config = " + config);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i("onBind");
        final String action = intent.getAction();
        // Binding requested by the system VPN framework
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if (Constants.Action.SERVICE.equals(action)) {
            LogUtils.i("getBinder");
            return binder;
        }
        return null;
    }

    @Override
    public void onRevoke() {
        LogUtils.i("onRevoke");
        stopRunner(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null prepare result means the user has not granted VPN consent. The main activity
        // is launched, which needs FLAG_ACTIVITY_NEW_TASK from a service context. The service then
        // stops and returns START_NOT_STICKY so the system does not restart it.
        if (VpnService.prepare(this) != null) {
            LogUtils.i("onStartCommand 1..");
            Intent i = new Intent(this, FobSs.sMainCls);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            LogUtils.i("ShadowsocksVpnService onStartCommand stopRunner");
            stopRunner(true);
            super.onStartCommand(intent, flags, startId);
            return Service.START_NOT_STICKY;
        }
        LogUtils.i("onStartCommand 2..");
        return super.onStartCommand(intent, flags, startId);
    }

    // Sockfile IO
    boolean sendFd(int fd) {
        // Makes up to four attempts (tries 1 to 4), sleeping 1, 2, 3 and 4 seconds before each, so
        // a failure takes about 10 seconds. An interrupt is only logged and the attempt goes
        // ahead.
        if (fd != -1) {
            int tries = 1;
            LogUtils.i("sendFd:" + fd + "," + Constants.Path.BASE);
            while (tries < 5) {
                try {
                    Thread.sleep(1000 * tries);
                } catch (InterruptedException e) {
                    LogUtils.w("InterruptedException => " + e);
                }
                if (System.sendfd(fd, Constants.Path.BASE + "/sock_path") != -1) {
                    return true;
                }
                tries += 1;
            }
        }
        return false;
    }

    @Override
    public void startRunner(SsConfig config) {
        LogUtils.i("startRunner config =>" + config.toString());
        SsOperator.get().init(this, config);
        this.config = config;
        if (VpnService.prepare(this) != null) {
            LogUtils.i("startRunner..prepare!= null");
        } else {
            LogUtils.i("startRunner..prepare== null");
        }
        changeState(Constants.State.CONNECTING);
        showNotification(Constants.State.CONNECTING);

        if (this.config != null) {
            SsOperator.get().killProcess(getSSState());
            this.config.localPort += alterPort;
            LocalProxyManager.setLocalPort(this.config.localPort);
            if (handleConnection()) {
                if (this.config.isSsProto()) {
                    processTraffic(config);
                }
                vpnThread = new ShadowsocksVpnThread(this);
                vpnThread.start();
                changeState(Constants.State.CONNECTED);
                showNotification(Constants.State.CONNECTED);
                // Liveness checking runs only with the kill switch off, on API 24 or later and
                // with per-app rules on. If buildVpn fell back after a SecurityException,
                // isSupportApp is now false and no check starts.
                if (!config.isKillSwitch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && this.config.isSupportApp) {
                    mFobLive = new FobLive(this, config);
                    VpnLiveInfo liveInfo = mFobLive.getLastLiveInfo();
                    if (liveInfo != null) {
                        updateLiveInfo(liveInfo);
                    }
                    mFobLive.startCheck();
                }
            } else {
                changeState(Constants.State.STOPPED);
                showNotification(Constants.State.STOPPED);
                LogUtils.i("ShadowsocksVpnService startRunner stopRunner");
                stopRunner(true);
            }
        }
    }

    @Override
    public void stopBackgroundService() {
        LogUtils.i("ShadowsocksVpnService stopBackgroundService");
        stopSelf();
    }

    @Override
    public void stopRunner(boolean stopService) {
        LogUtils.i("ShadowsocksVpnService stopRunner stopService:" + stopService);
        isGtsRunning = false;
        if (vpnThread != null) {
            changeProcess("ShadowsocksVpnService stopRunner vpnThread stopThread");
            vpnThread.stopThread();
            vpnThread = null;
        }
        if (config != null) {
            if (config.isEnableLog()) {
                FobTraffic.get().disconnect();
            }
        }
        if (mFobLive != null) {
            mFobLive.stopCheck();
        }
        LogUtils.i("ShadowsocksVpnService stopRunner stopService:" + stopService);
        SsOperator.get().killProcess(getSSState());
        changeState(Constants.State.STOPPING);
        showNotification(Constants.State.STOPPING);

        if (conn != null) {
            try {
                conn.close();
                // conn is cleared only after a successful close; after an IOException it keeps the
                // old descriptor.
                conn = null;
            } catch (IOException e) {
                LogUtils.e("ParcelFileDescriptor error = > " + e);
            }
        }

        if (stopService) {
            stopSelf();
        }
        changeState(Constants.State.STOPPED);
        showNotification(Constants.State.STOPPED);
    }

    private synchronized void showNotification(final int state) {
    }

}
