/*
 * Process-wide singleton that holds app-level settings and runtime state for the network layer.
 * Creating it starts asynchronous fetches of app info and rule info, and their callbacks fill the
 * cached fields later. Until they arrive, getAppInfo returns an empty AppInfo and the rule-based
 * methods behave as if there are no rules. Per-user toggles are stored through PreferenceUtils
 * under keys that combine a fixed key with the current session user id, so each user reads their
 * own values. A lifecycle callback counts started activities to switch between foreground and
 * background, record the leave time, stop line tests and post EventBus events. getDirectRules
 * merges server direct packages with the user's excluded apps into one comma-separated string,
 * which getDirectRuleList splits.
 */
package com.melnovio.network;

import app.proxy.LocalProxyManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.network.ResultCallback;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.TimeUtils;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.Response;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.DnsManager;
import com.melnovio.network.api.SpeedApiImpl;
import com.melnovio.network.api.entity.AppInfo;
import com.melnovio.network.api.host.DnsHostManager;
import com.melnovio.network.available.entity.LineResult;
import com.melnovio.network.available.ping.PingManager;
import com.melnovio.network.entity.app.IpInfo;
import com.melnovio.network.entity.app.RuleInfo;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.utils.AppPackageUtils;

import appinfo.AppInfo2;

import org.greenrobot.eventbus.EventBus;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * app的一些信息获取与设置
 */
public class AppConfig {
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; the product fits in int before it widens to long.
     */
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    private final String privacyDialogKey = "isShowPrivacyDialog";
    private final String killSwitchKey = "KEY_KILL_SWITCH";
    private final String udpRelayKey = "KEY_UDP_RELAY"; ///默认不开启
    private final String useTestTrojanKey = "KEY_USE_TEST_TROJAN";
    private final String showAdKey = "KEY_SHOW_AD"; //是否显示广告，默认显示
    private final String selectLanguageKey = "KEY_SELECT_LANGUAGE"; //选择的语言
    /**
     * The two proxy-app keys are stored with the user id in front (userId + key), while the kill
     * switch, UDP relay and test flags put the user id after the key, so the two orders must not
     * be swapped.
     */
    public final String disProxyAppKey = "KEY_DIS_PROXY_APP"; //不代理的应用列表
    public final String proxyAppEnableKey = "KEY_PROXY_APP_ENABLE"; //应用代理生效 默认关闭
    public final String proxyAppAllKey = "KEY_PROXY_APP_ALL"; //全局代理
    public final String lastUpdateShowKey = "LAST_UPDATE_SHOW";
    //thread safe singleton implementation
    private static volatile AppConfig instance;
    /**
     * Receives the activity whose start brings the app back to the foreground, meaning the start
     * that raises the started count from zero.
     */
    public interface ActivityListener<T>{
        void accept(T activity);
    }
    private AppInfo appInfo;
    private RuleInfo ruleInfo;

    private boolean vpnReady = false;
    private boolean inBackground;
    private boolean skipPrepare = true;
    private boolean enabled = true;
    /**
     * Set only when the last started activity stops; it starts at 0, so isBackOverTenSeconds
     * returns true until the first leave.
     */
    private long lastLeaveTime;
    private ActivityListener<Activity>  activityListener;
    private List<InetAddress> localAddresses;
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Keeps its previous value when no line result is found, and stays empty until the first
     * result is recorded.
     */
    private String lastPingResult = "";

    /**
     * Both fetches only start requests here; appInfo and ruleInfo are assigned later by their
     * success callbacks, and stay null if those never succeed.
     */
    private AppConfig() {
        fetchAppInfo();
        fetchRuleInfo();
    }

    /**
     * Reads the result LineManager holds for this id; the log line also runs when no result exists
     * and prints null.
     */
    private void recordPingResult(int lineId) {
        LineResult lineResult = LineManager.getInstance().getLineResult(lineId);
        if (lineResult != null) {
            lastPingResult = lineResult.toString();
        }
        LogUtils.i("ping host result : " + lineResult);
    }

    /**
     * Builds a line with id -100 that points at the current API URL; the completion callback looks
     * the result up under the same -100, so the two ids must match.
     */
    private void pingTikHost() {
        LineInfo lineInfo = new LineInfo(-100, "Tik Host");
        lineInfo.https_host = ApiUrls.getCurrentUrl();
        PingManager.getInstance().startPingLine(lineInfo, () -> {
            recordPingResult(-100);
        });
    }

    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock once an instance
     * exists. The volatile field lets other threads see the fully built object, and the second
     * check stops two threads that waited on the lock from each building one.
     */
    public static AppConfig getInstance() {
        // if instance is null, initialize
        // else return instance
        if (instance == null) {
            synchronized (AppConfig.class) {
                // double check locking
                if (instance == null)
                    instance = new AppConfig();
            }
        }
        return instance;
    }

    public boolean isAvailable(){
        return true;
    }

    /**
     * 距上次更新显示是否已超过一天
     */
    private boolean isUpdateDue(){
        // With the default 0L, the difference from the current time is far above 86,400,000, so an
        // update is due when no time was ever saved.
        long cacheTime = (long)PreferenceUtils.get(lastUpdateShowKey,0L);
        return TimeUtils.getCurrentTime() - cacheTime > ONE_DAY_MILLIS;
    }
    /**
     * Unregistering the same callback object first keeps repeated calls from registering it twice,
     * which would count each activity start twice.
     */
    public void registerLifecycleCallbacks(Application application){
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Only onSuccess is overridden, so after a failed request appInfo stays null and a later call
     * tries again.
     */
    public void fetchAppInfo(){
        //使用缓存的信息即可
        if (appInfo != null){
            return;
        }
        SpeedApiImpl.getInstance().getAppInfo(new ResultCallback<AppInfo>() {
            @Override
            public void onSuccess(Response<AppInfo> response) {
                appInfo = response.body();
            }
        });
    }

    @SuppressLint("CheckResult")
    public void fetchRuleInfo() {
        // Unlike fetchAppInfo, this always sends a request and replaces ruleInfo with each
        // successful response.
        SpeedApiImpl.getInstance().getRules(new ResultCallback<RuleInfo>() {
            @Override
            public void onSuccess(Response<RuleInfo> response) {
                ruleInfo = response.body();
            }
        });
    }

    /**
     * Fetches the app info (when not held yet) and the rules again.
     */
    public void prepareData() {
        fetchAppInfo();
        fetchRuleInfo();
    }

    /**
     * Never returns null; without fetched data each call gets a new AppInfo with default field
     * values.
     */
    public AppInfo getAppInfo() {
        if (appInfo == null){
            return new AppInfo();
        }
        return appInfo;
    }

    public String getCurrentServer(){
        return DnsManager.getInstance().getResolveLog();
    }

    @Deprecated
    public boolean isShowAd() {
        return (boolean)PreferenceUtils.get(showAdKey,true);
    }

    @SuppressLint("CheckResult")
    public void fetchRuleInfo2() {
    }

    public void setActivityListener(ActivityListener<Activity> activityListener){
        this.activityListener = activityListener;
    }

    public IpInfo getIpInfo(){
       return DnsManager.getInstance().getIpInfo();
    }

    public void markPrivacyShown(){
        PreferenceUtils.put(privacyDialogKey,true);
    }

    public void setLanguage(String language){
        PreferenceUtils.put(selectLanguageKey,language);
    }

    public String getLanguage(){
        // Falls back to the system language when the user has not chosen one.
        return  (String)PreferenceUtils.get(selectLanguageKey, AppUtils.getSystemLanguage());
    }

    @Deprecated
    public void addLocalPort(){
        LogUtils.i("call deprecated addLocalPort port");
    }

    public int getLocalPort() {
        int port = LocalProxyManager.getLocalPort();
        LogUtils.i("getLocalPort port => " + port);
        return port;
    }

    public String getLastPingResult() {
        return lastPingResult;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Deprecated
    public void setShowAdDeprecated(boolean showAd) {
       PreferenceUtils.put(showAdKey,showAd);
    }

    public void setVpnReady(boolean vpnReady){
        this.vpnReady = vpnReady;
    }

    public boolean isVpnReady(){
        return vpnReady;
    }

    /**
     * The key is killSwitchKey followed by the user id, so user id 42 maps to "KEY_KILL_SWITCH42".
     */
    public void setKillSwitch(boolean killSwitch){
        PreferenceUtils.put(killSwitchKey+UserSession2.getInstance().getUserId(),killSwitch);
    }

    public boolean isKillSwitchOn(){
        return (boolean)PreferenceUtils.get(killSwitchKey+UserSession2.getInstance().getUserId(),false);
    }
    /**
     * Read from the server app info; before that arrives, this is the default value of a new
     * AppInfo.
     */
    public int getKillSwitchCheckTimes(){
        return getAppInfo().kill_switch_check_times;
    }
    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * inBackground starts false, so the app counts as foreground before any lifecycle callback
     * runs.
     */
    public boolean isForeground(){
        return !inBackground;
    }

    public void setUseTestTrojan(boolean useTestTrojan){
        PreferenceUtils.put(useTestTrojanKey+UserSession2.getInstance().getUserId(),useTestTrojan);
    }
    public void setUdpRelay(boolean udpRelay){
        PreferenceUtils.put(udpRelayKey+UserSession2.getInstance().getUserId(),udpRelay);
    }
    public boolean isUseTestTrojan(){
        return (boolean)PreferenceUtils.get(useTestTrojanKey+UserSession2.getInstance().getUserId(),false);
    }
    public boolean isUdpRelay(){
        return (boolean)PreferenceUtils.get(udpRelayKey+UserSession2.getInstance().getUserId(),false);
    }

    public void resetApi() {
        DnsManager.getInstance().refreshHostAsync();
    }



    /**
     * activityCount is started activities minus stopped ones; only the moves from 0 to 1 and from
     * 1 to 0 change the foreground state.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks
            = new Application.ActivityLifecycleCallbacks() {
        private int activityCount;
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }
        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // Example: A starts (0 to 1, foreground event), B starts (1 to 2, no event), B stops
            // (2 to 1), A stops (1 to 0, background event).
            if (activityCount == 0) {
                AppConfig.getInstance().setInBackground(false);
                LogUtils.i("back to app");
                if (activityListener != null) {
                    activityListener.accept(activity);
                }
                // Posted after the state is set, so subscribers already see isForeground() as
                // true.
                EventBus.getDefault().post(new NetworkModels.ForegroundEvent());
            }
            activityCount++;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // The last started activity has stopped, so the app is treated as backgrounded. The
            // leave time is recorded, line tests are stopped, the host tests in flight are disposed
            // and BackgroundEvent is posted.
            activityCount--;
            if (activityCount == 0) {
                setInBackground(true);
                markLeaveTime();
                //退出测试
                LineManager.getInstance().stopTests();
                DnsHostManager.INSTANCE.clearCache();
                LogUtils.i("leave app");
                EventBus.getDefault().post(new NetworkModels.BackgroundEvent());
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    };
    private void markLeaveTime() {
        lastLeaveTime = System.currentTimeMillis();
    }

    /**
     * Defaults to off when nothing is stored for the current user.
     */
    public boolean isProxyAppEnabled() {
        return (boolean)PreferenceUtils.get(UserSession2.getInstance().getUserId()+proxyAppEnableKey,false);
    }

    /**
     * Returns null, not an empty set, while the proxy-app feature is off. Otherwise it parses the
     * user's stored JSON into a HashSet of package names.
     */
    public Set<String> getDisabledProxyApps() {
        if (!isProxyAppEnabled()) {
            return null;
        }
        String result = (String) PreferenceUtils.get(UserSession2.getInstance().getUserId() + disProxyAppKey, "");
        return (Set<String>) JsonUtils.fromJson(result, new TypeToken<HashSet<String>>() {
        }.getType());
    }

    /**
     * The threshold is 10,000 ms since the last time the app went to the background.
     */
    public boolean isBackOverTenSeconds() {
        boolean isOver10Sec = System.currentTimeMillis() - lastLeaveTime > 10 * 1000;
        LogUtils.i("isBackOverTenSeconds ==> " + isOver10Sec);
        return isOver10Sec;
    }

    /**
     * For each direct package, the inner loop removes only the first app with that package name
     * and then breaks. This keeps index-based removal from skipping an element and removes entries
     * from the list that getUserApps returned.
     */
    public List<AppInfo2> getProxyableApps() {
        List<AppInfo2> applications = AppPackageUtils.getUserApps(FobApp.getAppContext());
        if (ruleInfo != null && ruleInfo.getApp() != null) {
            List<String> alwaysDirect = ruleInfo.getApp().getDirect();
            if (CollectionUtils.isNotEmpty(alwaysDirect)) {
                for (String pkg : alwaysDirect) {
                    for (int i = 0; i < applications.size(); i++) {
                        AppInfo2 info = applications.get(i);
                        if (pkg.equals(info.getPackageName())) {
                            applications.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return applications;
    }

    /**
     * Example: "a,b," splits to ["a", "b"], because String.split drops trailing empty strings; an
     * empty rule string gives an empty list.
     */
    public List<String> getDirectRuleList() {
        String allNetwork = getDirectRules();
        if (TextUtils.isEmpty(allNetwork)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(allNetwork.split(",")));
    }

    /**
     * Server direct packages come first, then the user's excluded apps. Each is followed by a
     * comma and duplicates stay in, so direct [x] with excluded {y} gives "x,y,".
     */
    public String getDirectRules() {
        StringBuilder builder = new StringBuilder();
        if (ruleInfo != null && ruleInfo.getApp() != null) {
            List<String> alwaysDirect = ruleInfo.getApp().getDirect();
            if (CollectionUtils.isNotEmpty(alwaysDirect)) {
                for (String pkg : alwaysDirect) {
                    builder.append(pkg).append(",");
                }
            }
        }
        Set<String> disabledProxyApps = getDisabledProxyApps();
        if (disabledProxyApps != null && !disabledProxyApps.isEmpty()) {
            for (String app : disabledProxyApps) {
                builder.append(app).append(",");
                LogUtils.i("select direct ===> " + app);
            }
        }
        return builder.toString();
    }
}
