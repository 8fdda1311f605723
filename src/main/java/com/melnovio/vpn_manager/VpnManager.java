/*
 * Connects the app to a chosen VPN region. A singleton holds two VPN controllers. It resolves the
 * region, stops any running controller, asks ConnectManager for connection configs, turns the
 * reply into a ClashProfile and gives the primary controller to a VpnPreparer to obtain VPN
 * permission and start. Progress and failures go out through the shared ConnectionListener, toasts
 * and EventBus ErrorInfo events. pendingConfig holds the trace of the request in flight so destroy
 * can report it. The instance also subscribes to EventBus and turns ServerNode events into traffic
 * reports.
 */
package com.melnovio.vpn_manager;

import app.proxy.ConnectionListener;
import app.proxy.IpAddressValidator;
import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;
import app.proxy.VpnController;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.CancellationSignal;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import config.ClashProfile;
import connect.ConnectResult;
import app.error.ErrorHelper;
import app.executor.ThreadHelper;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResUtils;
import com.tordevio.core.util.TimeUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.util.StringUtils;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.lzy.okgo.OkGo;
import com.melnovio.network.ConnectManager;
import com.melnovio.network.LineSelector;
import com.melnovio.network.AppConfig;
import com.melnovio.network.LineManager;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.BoostInfo;
import com.melnovio.network.entity.ConnectInfo;
import com.melnovio.network.entity.MultiConnectInfo;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.functions.ResponseObservers;
import com.melnovio.network.available.entity.NetworkBinder;
import com.melnovio.report.TikReport;
import com.melnovio.vpn.NotifierProvider;
import com.melnovio.vpn.VpnNotification;
import com.melnovio.vpn.clash.ClashManager;
import com.melnovio.vpn.ss.ShadowsocksVpnConnector;
import com.melnovio.vpn.ss.TrafficReportAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VpnManager {
    private static final String TAG = "TikVpn";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile VpnManager instance;
    /**
     * Filled only by the constructor; stopAllServices, hasClashService and init walk it in
     * insertion order, so ShadowsocksVpnConnector is handled before ClashManager.
     */
    private final List<VpnController> services = new ArrayList<>();
    /**
     * Last entry of services, which with the two controllers added is the ClashManager; every
     * config, start, bind and unbind call goes to it.
     */
    private final VpnController defaultService;
    /**
     * Reset to empty whenever a new config is applied; getServerAddress returns it only when
     * non-empty and otherwise falls back to the profile's primary server.
     */
    private String serverAddress;
    /**
     * Trace of the config request in flight: set before ConnectManager.connect, cleared first in
     * either callback, and read by destroy to report a request that never answered.
     */
    private ConnectManager.Trace pendingConfig;

    /**
     * Kept only for callers of the deprecated getContext; the connect flow uses getAppContext
     * instead.
     */
    @Deprecated
    private Context context;

    private VpnManager() {
        // 添加所有服务以保证方法委托到所有服务
        services.add(new ShadowsocksVpnConnector());
        services.add(new ClashManager());

        // 设定默认服务, 使用最后一个服务
        defaultService = services.get(services.size() - 1);

        try {
            // Registration lets onEvent receive ServerNode events; a failure is only printed, so
            // construction still succeeds but no traffic reports follow.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void onConfigLoaded(VpnPreparer preparer, CancellationSignal signal, ConnectManager.Trace trace, ConnectResult configs) throws Exception {
        // Cleared before the cancellation check so that a canceled request no longer counts as
        // pending in destroy.
        pendingConfig = null;

        // When the user canceled or the activity is gone, the reply is dropped without starting
        // anything.
        if (isCanceledOrInvalid(preparer, signal, trace)) {
            return;
        }
        // The listener gets the trace path with a null throwable here, and with the actual failure
        // in onConfigError.
        ConnectionListener.ListenerHolder.getListener().onError(trace.getPath(), null);
        dispatchConfig(configs, preparer);
    }

    private void onConfigError(VpnPreparer preparer, CancellationSignal signal, ConnectManager.Trace trace, Throwable throwable) throws Exception {
        pendingConfig = null;

        if (isCanceledOrInvalid(preparer, signal, trace)) {
            return;
        }
        ConnectionListener.ListenerHolder.getListener().onError(trace.getPath(), throwable);
        // Shows the mapped message to the user and posts a GetConf ErrorInfo.
        reportConfigError(throwable);
    }

    /**
     * Shared guard for both config callbacks; its result always matches isCanceled.
     */
    private static boolean isCanceledOrInvalid(@NonNull VpnPreparer preparer, @NonNull CancellationSignal signal, @NonNull ConnectManager.Trace trace) {
        if (isCanceled(preparer, signal)) {
            return true;
        }
        return false;
    }

    private void getConfigAndConnect(VpnPreparer preparer, CancellationSignal signal, RegionList.Region region) {
        // Checked again because this can run after the 800 ms delay in runAfterStopped, during
        // which the user may cancel or leave the activity.
        if (isCanceled(preparer, signal)) {
            LogUtils.w("canceled session region is => " + region);
            return;
        }
        // Posts a NameHolder with the localized progress text so subscribers can show the
        // connecting state.
        EventBus.getDefault().post(new ProxyModels.NameHolder(ResUtils.getString(R.string.traning)));

        LogUtils.i("getConfigAndConnect region is => " + region);
        // Stops before any network work when no application context exists, and tells the listener
        // why.
        if (getAppContext() == null) {
            LogUtils.w("getConfigAndConnect but context is null, stop");
            ConnectionListener.ListenerHolder.getListener().onInfo("context is null");
            return;
        }

        // Clears any network binding held by NetworkBinder before the config request goes out.
        clearBoundNetwork();

        // A fresh trace per attempt, stored before the request so destroy can report it even if no
        // callback arrives.
        ConnectManager.Trace trace = ConnectManager.newTrace();
        pendingConfig = trace;

        // Both callbacks capture this trace and signal, so a late reply to an earlier attempt is
        // still judged by that attempt's own cancellation signal.
        ConnectManager.connect(region, hasClashService(), trace, ResponseObservers.create(
                configs -> onConfigLoaded(preparer, signal, trace, configs),
                throwable -> onConfigError(preparer, signal, trace, throwable)
        ));
    }

    private static boolean isCanceled(@NonNull VpnPreparer preparer, @NonNull CancellationSignal signal) {
        // True when the caller canceled or the preparer's activity is null, finishing or
        // destroyed.
        return signal.isCanceled() || !preparer.isActivityAlive();
    }

    private static void resolveHost(String host, ResolveCallback callback) {
        try {
            // A blocking lookup, run on ThreadHelper's executor by resolveHostAsync; an IP literal
            // comes back in its textual form without a name lookup.
            String ip = InetAddress.getByName(host).getHostAddress();
            callback.onResult(ip);
        } catch (UnknownHostException exception) {
            // Only UnknownHostException is caught; an unresolved name gives the callback an empty
            // string instead of an error.
            callback.onResult("");
            LogUtils.w("getIpByHost error => " + exception);
        }
    }

    private void reportConfigError(Throwable throwable) {
        String message = ErrorHelper.toErrorMessage(throwable);
        ToastUtils.show(message);
        EventBus.getDefault().post(new ProxyModels.ErrorInfo("GetConf", message, throwable));
    }

    /**
     * The toast is always the same generic text; the detailed message only travels inside the
     * ParseConf ErrorInfo's throwable.
     */
    private void reportParseError(String message) {
        ToastUtils.show("Get session failed, please retry");
        Throwable throwable = new Throwable(message);
        EventBus.getDefault().post(new ProxyModels.ErrorInfo("ParseConf", "Get session failed, please retry", throwable));
    }

    private void startSingleConfig(ConnectInfo connectInfo, VpnPreparer preparer) {
        LogUtils.i("startConfig info => " + connectInfo);
        ConnectInfo.Config config = connectInfo.config;
        // A config is usable when at least one of its four protocol blocks is present; otherwise
        // nothing is started.
        if (config == null || (config.ssConf == null && config.sswConf == null && config.gtsConf == null && config.trojanConf == null)) {
            reportParseError("config is invalid");
            return;
        }
        // Cleared so that getServerAddress falls back to the new profile's primary server, not a
        // value from an earlier connection.
        serverAddress = "";
        RegionList.Region region = LineManager.getInstance().getCurrentRegion();
        // The line is looked up by the reply's lineID within the currently selected region and
        // announced with the protocol label from protocolTypeOf.
        ConnectionListener.ListenerHolder.getListener().onLineSelected(LineSelector.getLineById(region, connectInfo.lineID), protocolTypeOf(connectInfo));
        ClashProfile profile = createProfileFor(connectInfo);
        // The profile has to be set before startService, because the preparer starts the
        // controller at once when VPN permission was already granted.
        getPrimaryService().setConfig(profile);
        startService(preparer);
    }

    /**
     * The preparer either starts the primary controller directly or first asks the user for VPN
     * permission.
     */
    private void startService(VpnPreparer preparer) {
        preparer.prepareAndStart(getPrimaryService());
    }

    /**
     * Builds one profile that holds a BoostInfo for each returned config.
     */
    private void startMultiConfig(MultiConnectInfo connectInfo, VpnPreparer preparer) {
        if (connectInfo == null || connectInfo.configs == null) {
            reportParseError("configs return null");
            return;
        }

        if (connectInfo.configs.isEmpty()) {
            reportParseError("configs return empty");
            return;
        }
        LogUtils.i("startConfig info => " + connectInfo);
        ClashProfile profile = createProfile();

        int index = 0;
        for (ConnectInfo.Config config : connectInfo.configs) {
            // The index is 1-based: if the second entry has no protocol block, the message reads
            // "configs contains invalid 2" and the whole attempt stops, even if the other entries
            // are fine.
            index++;
            if (config == null || (config.ssConf == null && config.sswConf == null && config.gtsConf == null && config.trojanConf == null)) {
                reportParseError("configs contains invalid " + index);
                return;
            }
            BoostInfo boostInfo = toBoostInfo(config);
            // A null from toBoostInfo, meaning the selected protocol block is missing, is skipped
            // rather than reported.
            if (boostInfo != null) {
                profile.addBoostInfo(boostInfo);
            }
        }

        // Covers the case where every entry passed the check but none produced a BoostInfo.
        if (profile.getBoostInfos().isEmpty()) {
            reportParseError("configs contains no valid");
            return;
        }
        serverAddress = "";
        getPrimaryService().setConfig(profile);

        startService(preparer);
    }

    /**
     * Routes the ConnectManager reply by its runtime type: single config, several configs, or a
     * parse error for null and any other type.
     */
    private void dispatchConfig(ConnectResult connectResult, VpnPreparer preparer) {
        if (connectResult == null) {
            reportParseError("configs return null");
        } else if (connectResult instanceof ConnectInfo) {
            startSingleConfig((ConnectInfo) connectResult, preparer);
        } else if (connectResult instanceof MultiConnectInfo) {
            startMultiConfig((MultiConnectInfo) connectResult, preparer);
        } else {
            reportParseError("unknown type " + connectResult.getClass());
        }
    }

    /**
     * Stops every controller first. If none reported a stop, the task runs at once on the calling
     * thread; otherwise it is posted to run 800 ms later.
     */
    private static void runAfterStopped(Runnable task) {
        boolean stopped = getInstance().stopAllServices();
        if (!stopped) {
            task.run();
            return;
        }
        // 延后连接, 保证资源与连接正常回收
        ThreadHelper.postDelayed(task, 800);
    }

    private static void clearBoundNetwork() {
        try {
            NetworkBinder.getInstance().clearBindNetwork();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void checkAndConnect(VpnPreparer preparer, RegionList.Region region, CancellationSignal signal) {
        // When the app config disables connecting, the user gets a localized toast plus a Conn
        // ErrorInfo, and no running controller is stopped.
        if (!AppConfig.getInstance().isEnabled()) {
            Context context = getAppContext();
            String error = context.getResources().getString(R.string.not_available_region);
            ToastUtils.show(error);
            EventBus.getDefault().post(new ProxyModels.ErrorInfo("Conn", "not available in your current region"));
            return;
        }
        LogUtils.i("connect.....");
        // Line tests are halted and the region announced before any running controller is stopped.
        LineManager.getInstance().stopTests();
        ConnectionListener.ListenerHolder.getListener().onRegionSelected(region);
        // The config request only starts once runAfterStopped has stopped the running controllers.
        runAfterStopped(() -> getConfigAndConnect(preparer, signal, region));
    }

    /**
     * Base profile for both single and multi configs. With no selected name and no channel, both
     * become "New profile"; with a name "X" and an empty channel, the channel becomes "X".
     */
    private ClashProfile createProfile() {
        String name = LineManager.getInstance().getSelectedName();
        if (TextUtils.isEmpty(name)) {
            name = "New profile";
        }

        String channel = FobApp.channel;
        if (TextUtils.isEmpty(channel)) {
            channel = name;
        }

        ClashProfile profile = new ClashProfile(name, channel);
        // Copies the user's DNS-via-proxy flag and every direct rule from the app config into the
        // profile.
        profile.setClashDnsViaProxy(UserSession2.getInstance().getUserInfo().clash_dns_via_proxy);
        for (String rule : AppConfig.getInstance().getDirectRuleList()) {
            profile.addDirectRule(rule);
        }
        return profile;
    }

    private ClashProfile createProfileFor(ConnectInfo connectInfo) {
        ClashProfile profile = createProfile();
        BoostInfo boostInfo = getBoostInfo(connectInfo);
        profile.addBoostInfo(boostInfo);
        return profile;
    }

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls lock-free, and the
     * second stops two threads from both constructing.
     */
    public static VpnManager getInstance() {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager();
                }
            }
        }
        return instance;
    }

    @NonNull
    private String protocolTypeOf(ConnectInfo connectInfo) {
        // Checks run in the order GTS, WebSocket, Trojan, then fall back to "ss-all"; for
        // WebSocket, enableMpx picks "ssw-mpx" over "ssw". A GTS config is labeled "gts-all"
        // whatever other blocks it has.
        return connectInfo.isGts() ? "gts-all" : connectInfo.isWs() ? (connectInfo.config.sswConf.enableMpx ? "ssw-mpx" : "ssw") : connectInfo.isTrojan() ? "trojan" : "ss-all";
    }

    private BoostInfo getBoostInfo(ConnectInfo connectInfo) {
        return toBoostInfo(connectInfo.config);
    }

    /**
     * Picks one protocol block with the same precedence as protocolTypeOf and stamps its
     * protocolType. For GTS and Trojan, a non-empty inJson overwrites that block's JSON field, so
     * the config is changed in place.
     */
    private BoostInfo toBoostInfo(ConnectInfo.Config config) {
        if (config == null) {
            return null;
        }
        if (config.isGts()) {
            if (!TextUtils.isEmpty(config.inJson)) {
                config.gtsConf.gtsJson = config.inJson;
            }
            return tagProtocol(config.gtsConf, "GTS");
        } else if (config.isWs()) {
            return tagProtocol(config.sswConf, "SSW");
        } else if (config.isTrojan()) {
            if (!TextUtils.isEmpty(config.inJson)) {
                config.trojanConf.trojanJson = config.inJson;
            }
            return tagProtocol(config.trojanConf, "TROJAN");
        } else {
            return tagProtocol(config.ssConf, "SS");
        }
    }

    /**
     * A null block stays null, which is how callers learn that the selected protocol block is
     * missing.
     */
    private BoostInfo tagProtocol(BoostInfo boostInfo, String type) {
        if (boostInfo != null) {
            boostInfo.protocolType = type;
        }
        return boostInfo;
    }

    /**
     * Every service is initialized with the same notifier provider. In the main process the
     * primary service is bound, so its started and stopped states reach the app.
     */
    public static void init(Application application, Class<?> activityClass,
                            Class<?> notificationActivityClass, boolean mainProcess) {
        // The listener is installed before any controller is initialized, so it is in place for
        // everything that follows.
        ConnectionListener.ListenerHolder.setListener(new VpnConnectionListener());
        NotifierProvider notifierProvider = new NotifierProvider(VpnNotification.DefaultNotifierFactory.class);
        for (VpnController service : getInstance().services) {
            service.init(application, mainProcess, activityClass, notificationActivityClass, notifierProvider);
        }
        if (mainProcess) {
            getInstance().bindService();
        }
    }

    /**
     * Also drops the stored context, so getContext returns null until setContext or
     * bindContextIfEmpty runs again.
     */
    public void release() {
        unbindService();
        context = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void bindContextIfEmpty(Context context) {
        // Only an Activity is kept, and only when nothing is stored yet, so a later call never
        // replaces an existing context.
        if (this.context == null && context instanceof Activity) {
            setContext(context);
        }
    }

    /**
     * Same as connectRegion with preSelect set to true.
     */
    public void connect(RegionList.Region region, ComponentActivity activity, CancellationSignal signal) {
        connectRegion(region, activity, true, signal);
    }

    @Deprecated
    public Context getContext() {
        return context;
    }

    @NonNull
    public Context getAppContext() {
        return FobApp.getAppContext();
    }

    /**
     * Asks every controller to stop and returns true if at least one returned true from stopVpn;
     * the listener's onReset fires in both cases.
     */
    public boolean stopAllServices() {
        boolean stopped = false;
        for (VpnController service : services) {
            if (null != service) {
                if (service.stopVpn()) {
                    LogUtils.i(service.getClass().getSimpleName() + " stop()");
                    stopped = true;
                }
            }
        }
        ConnectionListener.ListenerHolder.getListener().onReset();
        return stopped;
    }

    /**
     * The result tells ConnectManager.connect whether a ClashManager controller is present.
     */
    public boolean hasClashService() {
        for (VpnController service : services) {
            if (service instanceof ClashManager) {
                return true;
            }
        }
        return false;
    }

    public VpnController getPrimaryService() {
        return defaultService;
    }

    public void unbindService() {
        LogUtils.i("unbindService...");
        getPrimaryService().unbindService();
    }

    /**
     * Unlike stopAllServices, this stops only the primary controller and sends onStop instead of
     * onReset.
     */
    @Deprecated
    public void stopServices() {
        ConnectionListener.ListenerHolder.getListener().onStop();
        getPrimaryService().stopVpn();
    }

    /**
     * VpnPreparer's permission callback returns here once the user grants VPN permission, which
     * leads back into the preparer with the primary controller.
     */
    public void prepareAndStart(VpnPreparer preparer) {
        ConnectionListener.ListenerHolder.getListener().onStop();
        preparer.prepareAndStart(getPrimaryService());
    }

    public void bindService() {
        LogUtils.i("bindService...");
        getPrimaryService().bindService(getAppContext());
    }

    /**
     * Cancels OkGo requests tagged with this instance and ConnectManager's requests, reports the
     * pending trace's path with a null value, then stops every controller.
     */
    public void destroy() {
        OkGo.getInstance().cancelTag(this);
        ConnectManager.cancelRequests();
        ConnectManager.Trace trace = pendingConfig;
        if (trace != null) {
            TikReport.getInstance().getConnectBuilder().setSupplierPath(trace.getPath(), null);
        }
        stopAllServices();
    }

    public void connectRegion(RegionList.Region region, ComponentActivity activity, boolean preSelect, CancellationSignal signal) {
        // A new preparer per attempt ties permission handling and the cancellation checks to this
        // activity.
        VpnPreparer preparer = new VpnPreparer(activity);
        try {
            // resolveRegion may replace the requested region depending on preSelect; any exception
            // ends the attempt with a CheckRegion ErrorInfo before anything is stopped.
            region = ConnectManager.getInstance().resolveRegion(region, preSelect);
        } catch (Exception e) {
            String message = ErrorHelper.toErrorMessage(e);
            ToastUtils.show(message);
            EventBus.getDefault().post(new ProxyModels.ErrorInfo("CheckRegion", message, e));
            return;
        }
        checkAndConnect(preparer, region, signal);
    }

    /**
     * POSTING mode runs this on whichever thread posted the ServerNode event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(ProxyModels.ServerNode node) {
        // Numeric node fields are turned into strings for TrafficUploadInfo, and the log time is
        // the current time from TimeUtils.
        TrafficUploadInfo info = new TrafficUploadInfo();
        info.setLogTime(String.valueOf(TimeUtils.now()));
        info.setDuration(String.valueOf(node.duration));
        info.setServerIP(node.serverIp);
        info.setTopDownload(String.valueOf(node.topDownload));
        info.setTopUpload(String.valueOf(node.topUpload));
        info.setDownloadTotal(String.valueOf(node.downloadTotal));
        info.setUploadTotal(String.valueOf(node.uploadTotal));

        // The adapter wraps the upload info for the traffic builder, which also takes the delay
        // and flip counters before the report is built and sent.
        TikReport.getInstance().getTrafficBuilder()
                .setTraffic(new TrafficReportAdapter(info), node.trafficType)
                .setDelayAndFlip(node.delay, node.flipCount, node.flipTime)
                .build().send();
    }

    /**
     * Returns an empty string whenever the local proxy is not running.
     */
    public String getServerAddress() {
        if (LocalProxyManager.isProxyRunning()) {
            if (!TextUtils.isEmpty(serverAddress)) {
                return serverAddress;
            }
            // 尝试使用当前配置
            ClashProfile profile = getPrimaryService().getConfig();
            if (profile != null) {
                BoostInfo boostInfo = profile.getPrimaryBoost();
                // Only an IPv4 literal is returned, so a primary server given as a host name leads
                // to the empty string.
                if (boostInfo != null && IpAddressValidator.isValidIpv4(boostInfo.server)) {
                    return boostInfo.server;
                }
            }
        }
        return "";
    }

    public void resolveHostAsync(String host, ResolveCallback callback) {
        // An empty host is answered at once on the calling thread; otherwise the lookup runs
        // through ThreadHelper.execute and the callback fires on that thread.
        if (StringUtils.isEmpty(host)) {
            LogUtils.i("host is empty");
            callback.onResult("");
            return;
        }
        ThreadHelper.execute(() -> resolveHost(host, callback));
    }

    /**
     * Receives the address text, or an empty string when the host was empty or could not be
     * resolved.
     */
    public interface ResolveCallback {
        void onResult(String ip);
    }
}
