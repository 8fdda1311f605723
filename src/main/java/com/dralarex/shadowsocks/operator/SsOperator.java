/*
 * Owns the native helper processes behind the Shadowsocks VPN: ss-local, pdnsd, ss-tunnel and
 * tun2socks. init must supply the context and config first; every start method checks this through
 * checkInit and otherwise logs and does nothing. start writes ss-local's config file and launches
 * it, and adds pdnsd and ss-tunnel when DNS is not relayed over UDP. startTun2Sock then builds a
 * tun2socks command line around the VPN file descriptor and points it at ss-local's port.
 * isSsProcessAlive checks every process except tun2socks, and killProcess destroys whichever
 * processes were created.
 */
package com.dralarex.shadowsocks.operator;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.process.PdnsdProcess;
import com.dralarex.shadowsocks.process.SsLocalProcess;
import com.dralarex.shadowsocks.process.SsTunnelProcess;
import com.dralarex.shadowsocks.process.Tun2socksProcess;
import com.dralarex.shadowsocks.utils.ConfigUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

public class SsOperator {
    /**
     * Double-checked locking on a volatile field, so one shared instance holds the process
     * handles.
     */
    private static volatile SsOperator singleton;

    private Context context;
    private PdnsdProcess pdnsdProcess;
    private SsTunnelProcess sstunnelProcess;
    private SsLocalProcess sslocalProcess;
    private Tun2socksProcess tun2socksProcess;

    /**
     * Null until init; getRoute, changeRoute and isSsProcessAlive each treat null as their
     * fallback case.
     */
    private SsConfig ssConfig;

    private SsOperator(){
    }

    public static SsOperator get(){
        if(null == singleton){
            synchronized (SsOperator.class){
                if (null == singleton){
                    singleton = new SsOperator();
                }
            }
        }

        return singleton;
    }

    private boolean checkInit(String tag){
        if (ssConfig == null){
            LogUtils.e( "method = " + tag + " call but config not init ");
            return false;
        }

        return true;
    }

    private void startDnsDaemon(SsCallback callback) {
        if (!checkInit("startDnsDaemon")) {
            return;
        }

        // A null process from the factory is skipped, which leaves pdnsdProcess null, so
        // isSsProcessAlive later reports false when UDP DNS is off.
        pdnsdProcess = PdnsdProcess.createPdnsd(context, ssConfig);
        if (pdnsdProcess != null){
            pdnsdProcess.start(callback);
        }
        LogUtils.i("start DnsDaemon");
    }

    private void startDnsTunnel(SsCallback callback) {
        if (!checkInit("startDnsTunnel")) {
            return;
        }

        // start calls this only when UDP DNS is off, so on that path the ternary always picks the
        // pdnsd port; the last field is 10 here, against 600 for ss-local.
        String conf = String.format(Locale.ENGLISH, ConfigUtils.SHADOWSOCKS,
            ssConfig.host, ssConfig.remotePort, ssConfig.isUdpdns() ? ssConfig.localPort : PdnsdProcess.getPdnsdPort(),
            ssConfig.password, ssConfig.method, 10);
        // The config file is written before the process is created; each call overwrites the same
        // fixed path under Constants.Path.BASE.
        File configFile = new File(Constants.Path.BASE + "/ss-tunnel-vpn.conf");
        PrintWriter printWriter = ConfigUtils.printToFile(configFile);
        printWriter.println(conf);
        printWriter.close();
        sstunnelProcess = SsTunnelProcess.createSsTunnel(context, ssConfig);
        if(sstunnelProcess != null){
            sstunnelProcess.start(callback);
        }
        LogUtils.i("start DnsTun");
    }

    private void startShadowsocksDaemon(SsCallback callback) {
        if (!checkInit("startShadowsocksDaemon")) {
            return;
        }

        String conf = String.format(Locale.ENGLISH,ConfigUtils.SHADOWSOCKS,
                ssConfig.host, ssConfig.remotePort, ssConfig.localPort,ssConfig.password, ssConfig.method, 600);
        File configFile = new File(Constants.Path.BASE + "/ss-local-vpn.conf");
        PrintWriter printWriter = ConfigUtils.printToFile(configFile);
        printWriter.println(conf);
        printWriter.close();
        sslocalProcess = SsLocalProcess.createSsLocal(context, ssConfig);
        if(sslocalProcess != null){
            sslocalProcess.start(callback);
        }
    }

    /**
     * Returns 0 after storing the route on the config, or -1 with no change when init has not run.
     */
    public int changeRoute(String route) {
        int result = 0;
        if (ssConfig != null){
            ssConfig.route = route;
        }else {
            result = -1;
        }
        return result;
    }

    public void init(Context context, SsConfig ssConfig){
        this.context = context;
        this.ssConfig = ssConfig;
    }

    /**
     * Defaults to true when no config is set or the protocol is not SS. Otherwise ss-local must be
     * alive, and without UDP DNS pdnsd and ss-tunnel must be alive too.
     */
    public boolean isSsProcessAlive() {
        boolean result = true;
        if (ssConfig != null) {
            if (ssConfig.isSsProto()){
                if (sslocalProcess == null || !sslocalProcess.isAlive()){
                    result = false;
                }else if (ssConfig.isUdpdns()) {
                    result = true;
                } else {
                    if (pdnsdProcess == null || !pdnsdProcess.isAlive()){
                        result = false;
                    } else if(sstunnelProcess == null || !sstunnelProcess.isAlive()){
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Destroys tun2socks first, then ss-local, ss-tunnel and pdnsd, nulling each reference so that
     * a repeated call skips what is already gone.
     */
    public void killProcess(int opt) {
        LogUtils.i("killProcess");
        if (tun2socksProcess != null){
            tun2socksProcess.destroy();
            tun2socksProcess = null;
        }

        if (sslocalProcess != null){
            sslocalProcess.destroy();
            sslocalProcess = null;
        }

        if (sstunnelProcess != null){
            sstunnelProcess.destroy();
            sstunnelProcess = null;
        }

        if (pdnsdProcess != null){
            pdnsdProcess.destroy();
            pdnsdProcess = null;
        }

        if (checkInit("stop go lib") && !ssConfig.isUseGo()) {
            "SSW".equalsIgnoreCase(ssConfig.proto);
        }
    }

    /**
     * Starts ss-local, and pdnsd and ss-tunnel when DNS does not go over UDP. Returns true whenever
     * a config exists, even if process creation yields null.
     */
    public boolean start(ShadowsocksVpnService baseService) {
        if (!checkInit("start")) {
            return false;
        }

        LogUtils.i("start ss-local ss ");

        startShadowsocksDaemon(baseService);
        if (!ssConfig.isUdpdns()) {
            startDnsDaemon(baseService);
            startDnsTunnel(baseService);
        }

        return true;
    }

    public void startTun2Sock( int fd, SsCallback callback) {
        if (!checkInit("startTun2Sock")) {
            return;
        }

        // ss-local's port is the SOCKS server, so packets read from the tun descriptor fd go
        // through ss-local; PRIVATE_VLAN filled with 2 gives the interface address.
        String cmd = String.format(
                Locale.ENGLISH,
                Constants.Path.EXE + "/libtun2socks.so --netif-ipaddr %s --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:%d --tunfd %d --tunmtu %d --loglevel 0 --sock-path %s --logger stdout",
                String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "2"),
                ssConfig.localPort, fd, Constants.Default.VPN_MTU, Constants.Path.BASE + "/sock_path"
        );

        if (ssConfig.isIpv6() ) {
            LogUtils.i("turn2socks ipv6 !!!!!");
            cmd += " --netif-ip6addr " + String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN6, "2");
        }
        // With UDP DNS, tun2socks relays UDP itself; otherwise DNS goes to a gateway at
        // PRIVATE_VLAN filled with 1, on pdnsd's local port.
        if (ssConfig.isUdpdns()) {
            cmd += " --enable-udprelay";
        } else {
            cmd += String.format(Locale.ENGLISH, " --dnsgw %s:%d",
                    String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1"), PdnsdProcess.getPdnsdLocalPort());
        }

        // Unlike the other processes, tun2socks gets its whole command line at start rather than a
        // config file.
        tun2socksProcess = Tun2socksProcess.createTun2socks(context);
        if (tun2socksProcess != null){
            tun2socksProcess.start(cmd, callback);
        }
    }

    /**
     * Empty string rather than null when init has not run.
     */
    public String getRoute() {
        return ssConfig != null ? ssConfig.route : "";
    }

}
