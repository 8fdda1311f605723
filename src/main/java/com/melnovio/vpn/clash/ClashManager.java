/*
 * Turns a ClashProfile into a Clash YAML config, imports it into the Clash service, starts and
 * stops that service, and turns the service's callbacks into EventBus events. startVpn calls
 * applyConfig, which gives each BoostInfo an id and builds proxy entries, DNS, rules and one
 * url-test ProxyGroup. It writes the profile under a stored UUID and pushes access-control
 * settings to ProfileStore. bindService must run before any service callbacks arrive, because it
 * creates the Broadcasts observer; onStarted and onStopped then record timestamps and toggle
 * LocalProxyManager. The id-to-BoostInfo map kept by applyConfig is later matched against delays
 * from ClashServiceClient in selectBestBoost. Mode and extra rules are static, so every instance
 * shares them.
 */
package com.melnovio.vpn.clash;

import app.proxy.EventHelper;
import app.proxy.IpAddressValidator;
import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;
import app.proxy.VpnController;
import config.ClashProfile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.github.kr328.clash.service.clash.module.NotificationModule;
import com.github.kr328.clash.service.expose.Broadcasts;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.model.AccessControlMode;
import com.melnovio.data.preference.PreferenceProvider2;
import com.melnovio.network.entity.BoostInfo;
import com.melnovio.network.entity.vpn.TrojanInfo;
import com.melnovio.vpn.NotifierProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClashManager implements VpnController {

    private static final String TAG = "CImpl";
    /**
     * Preference keys: onStarted stores the session token and start time and removes the stop
     * time, and onStopped writes the stop time.
     */
    private static final String KEY_TOKEN = "conn_module_cv_token";
    private static final String KEY_START = "conn_module_cv_start";
    private static final String KEY_STOP = "conn_module_cv_stop";
    /**
     * The only values setMode accepts; any other string leaves mode unchanged.
     */
    private static final List<String> MODES = Arrays.asList("rule", "global", "direct");
    /**
     * Static and read only while a config is built, so a change takes effect at the next startVpn
     * of any instance.
     */
    private static String mode = "rule";
    /**
     * Raw rule text spliced in just before the final GEOIP rule; setExtraRules keeps it non-null
     * by turning null into an empty string.
     */
    private static String extraRules = "";

    /**
     * Created lazily in bindService under the class lock and null until then; refreshConnection
     * dereferences it.
     */
    private Broadcasts broadcasts;
    private ClashProfile profile;
    /**
     * Set by each selectBestBoost run and cleared by setConfig.
     */
    private BoostInfo currentBoost;
    /**
     * Keys are the "N<index>:<host>" ids from applyConfig, in profile order; null until
     * applyConfig first runs, which selectBestBoost treats as not applied.
     */
    private Map<String, BoostInfo> boostInfos;
    /**
     * A new random value per startVpn, saved under KEY_TOKEN once the service reports it has
     * started.
     */
    private String token = "";
    /**
     * One listener per instance: registered in onStarted, and unregistered in onStopped and at the
     * start of each startVpn.
     */
    private final BypassListener bypassListener = new BypassListener();

    /**
     * Returns the text from the first colon onward, colon included; null, empty, colon-free and
     * colon-first input come back unchanged. Example: "N0:host" gives ":host".
     */
    public static String substringFromColon(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        int colon = s.indexOf(':');
        if (colon <= 0) {
            return s;
        }
        return s.substring(colon);
    }

    /**
     * Renders one YAML list item for the proxies section, chosen by the BoostInfo's protocol, and
     * returns null for any other type, which buildProxyMap drops. The host is added to domain
     * before the type check whenever it is not a valid IPv4 address, even if the entry is then
     * dropped, so later rules route it DIRECT.
     */
    private static String buildProxyEntry(String serverId, BoostInfo bi, List<String> domain) {
        String serverOrHost = bi.getServerOrHost();
        if (!IpAddressValidator.isValidIpv4(serverOrHost)) {
            domain.add(serverOrHost);
        }
        // udp is true only when udpOn is Boolean.TRUE, so a null value is written as false.
        if (bi.isSS()) {
            return "\n  - name: \"" + serverId + "\"\n    type: ss\n    server: " + serverOrHost + "\n    port: "
                    + bi.port + "\n    cipher: " + bi.method + "\n    password: " + bi.password + "\n    udp: " + Boolean.TRUE.equals(bi.udpOn);
        } else if (bi.isTrojan()) {
            // Trojan settings come from a JSON string; a missing ssl or websocket block is
            // replaced with an empty bean so the fields read below exist.
            TrojanInfo trojanInfo = JsonUtils.fromJson(bi.trojanJson, TrojanInfo.class);
            if (trojanInfo.ssl == null) {
                trojanInfo.ssl = new TrojanInfo.SslBean();
            }
            if (trojanInfo.websocket == null) {
                trojanInfo.websocket = new TrojanInfo.WebsocketBean();
            }
            // Only a Host header is ever collected, and only when non-empty, so headerBuilder ends
            // up either empty or as "headers: " followed by one indented line.
            final Map<String, String> headerMap = new HashMap<>();
            if (!TextUtils.isEmpty(trojanInfo.websocket.host)) {
                headerMap.put("Host", trojanInfo.websocket.host);
            }
            final StringBuilder headerBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                if (TextUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                headerBuilder.append("\n        ");
                headerBuilder.append(entry.getKey());
                headerBuilder.append(": ");
                headerBuilder.append(entry.getValue());
            }
            if (headerBuilder.length() > 0) {
                headerBuilder.insert(0, "headers: ");
            }
            // network is always ws, and skip-cert-verify is the inverse of ssl.verify. Example:
            // verify true gives skip-cert-verify: false.
            return "\n  - name: \"" + serverId + "\"\n    type: trojan\n    server: " + serverOrHost + "\n    port: "
                    + bi.port + "\n    password: " + bi.password + "\n    network: ws\n    sni: " + trojanInfo.ssl.sni
                    + "\n    skip-cert-verify: " + !trojanInfo.ssl.verify + "\n    udp: " + Boolean.TRUE.equals(bi.udpOn)
                    + "\n    ws-opts: \n      path: " + trojanInfo.websocket.path
                    + "\n      " + headerBuilder;
        } else if (bi.isSSW()) {
            // Shadowsocks over v2ray-plugin websocket: url becomes the websocket path and username
            // is sent as a request header.
            final String path = bi.url;
            final String username = bi.username;
            return "\n  - name: \"" + serverId + "\"\n    type: ss\n    server: " + serverOrHost + "\n    port: "
                    + bi.port + "\n    cipher: " + bi.method + "\n    password: " + bi.password +
                    "\n    plugin: v2ray-plugin\n    plugin-opts: \n      mode: websocket\n      tls: false # wss\n"
                    + "      # skip-cert-verify: true\n      host: " + bi.host + "\n      port: " +
                    bi.port + "\n      path: \"" + path + "\"\n      headers:\n        Shadowsocks-Username: " + username +
                    "\n        Shadowsocks-Type: connection";
        }
        return null;
    }

    /**
     * Builds id-to-YAML entries in the iteration order of the map from applyConfig, so proxies and
     * ProxyGroup members keep profile order. Every non-IPv4 host is appended to domainList as a
     * side effect.
     */
    private static Map<String, String> buildProxyMap(Map<String, BoostInfo> boostInfos, List<String> domainList) {
        Map<String, String> proxies = new LinkedHashMap<>();
        for (Map.Entry<String, BoostInfo> item : boostInfos.entrySet()) {
            String serverId = item.getKey();
            BoostInfo bi = item.getValue();
            String proxy = buildProxyEntry(serverId, bi, domainList);
            if (!TextUtils.isEmpty(proxy)) {
                proxies.put(serverId, proxy);
            }
        }
        return proxies;
    }

    /**
     * Builds the rule-mode list. Each collected domain plus four fixed ones first gets a
     * DOMAIN-SUFFIX DIRECT rule, then DNS traffic goes to ProxyGroup, private and loopback ranges
     * go DIRECT, then come the user rules and GEOIP CN. Clash matches rules top to bottom, so this
     * order sets priority. buildAndImportProfile appends MATCH,ProxyGroup as the catch-all.
     */
    private static String buildRules(List<String> domainList) {
        StringBuilder domains = new StringBuilder();
        // LinkedHashSet drops duplicate domains but keeps first-seen order, so server hosts stay
        // ahead of profile domains.
        Set<String> domainSet = new LinkedHashSet<>(domainList);
        domainSet.add("svc-one.example");
        domainSet.add("svc-two.example");
        domainSet.add("svc-three.example");
        domainSet.add("svc-four.example");
        for (String domain : domainSet) {
            domains.append("\n  - DOMAIN-SUFFIX,").append(domain).append(",DIRECT");
        }
        String userRules = "";
        if (!TextUtils.isEmpty(extraRules)) {
            // A leading newline puts the first user rule on its own line, and one pass of replace
            // collapses doubled newlines. Example: "- A\n\n- B" becomes "\n- A\n- B".
            userRules = ("\n" + extraRules).replace("\n\n", "\n");
        }
        return "\n" +
                "  # server " + domains + "\n" +
                "  - DST-PORT,853,ProxyGroup\n" +
                "  - DST-PORT,53,ProxyGroup\n" +
                "  - DOMAIN-SUFFIX,doh.pub,ProxyGroup\n" +
                "  - DOMAIN-SUFFIX,dns.rubyfish,ProxyGroup\n" +
                "  - DOMAIN,223.5.5.5,ProxyGroup\n" +
                "  - DOMAIN,223.5.5.5,ProxyGroup\n" +
                "  - DOMAIN-SUFFIX,cloudflare-dns,ProxyGroup\n" +
                "  - DOMAIN-SUFFIX,dns.rubyfish,ProxyGroup\n" +
                "  - IP-CIDR,8.8.8.8/32,ProxyGroup\n" +
                "  - IP-CIDR,8.8.4.4/32,ProxyGroup\n" +
                "  - IP-CIDR,1.1.1.1/32,ProxyGroup\n" +
                "  - IP-CIDR,10.0.0.0/8,DIRECT,no-resolve\n" +
                "  - IP-CIDR,100.64.0.0/10,DIRECT,no-resolve\n" +
                "  - IP-CIDR,127.0.0.0/8,DIRECT,no-resolve\n" +
                "  - IP-CIDR,172.16.0.0/12,DIRECT,no-resolve\n" +
                "  - IP-CIDR,192.168.0.0/16,DIRECT,no-resolve\n" +
                "  - IP-CIDR,198.18.0.0/16,DIRECT,no-resolve\n" +
                "  - IP-CIDR6,::1/128,DIRECT,no-resolve\n" +
                "  - IP-CIDR6,fc00::/7,DIRECT,no-resolve\n" +
                "  - IP-CIDR6,fe80::/10,DIRECT,no-resolve\n" +
                "  - IP-CIDR6,fd00::/8,DIRECT,no-resolve\n" +
                "  - DOMAIN-KEYWORD,announce,DIRECT\n" +
                "  - DOMAIN-KEYWORD,torrent,DIRECT\n" +
                "  - DOMAIN-KEYWORD,tracker,DIRECT\n" +
                "  - DOMAIN-SUFFIX,smpt,DIRECT\n" +
                "  - DOMAIN-SUFFIX,local,DIRECT\n" +
                "  - IP-CIDR,192.168.0.0/16,DIRECT\n" +
                "  - IP-CIDR,10.0.0.0/8,DIRECT\n" +
                "  - IP-CIDR,172.16.0.0/12,DIRECT\n" +
                "  - IP-CIDR,100.64.0.0/10,DIRECT" + userRules + "\n" +
                "  - GEOIP,CN,DIRECT";
    }

    /**
     * Returns true only when the mode changes to one of MODES; null, the current mode and unknown
     * values return false.
     */
    public static boolean setMode(String mode) {
        if (mode == null) {
            return false;
        }
        if (TextUtils.equals(mode, ClashManager.mode)) {
            return false;
        }
        if (MODES.contains(mode)) {
            ClashManager.mode = mode;
            return true;
        }
        return false;
    }

    /**
     * Null clears the rules. Any other text goes into the rules section as-is, so it must use the
     * same two-space "  - " list format as the built rules.
     */
    public static void setExtraRules(String extraRules) {
        if (extraRules == null) {
            ClashManager.extraRules = "";
        } else {
            ClashManager.extraRules = extraRules;
        }
    }

    /**
     * Keeps the Clash service's bypass list in step with local proxy addresses while a session
     * runs.
     */
    static class BypassListener {
        private final Set<String> bypassSet = new HashSet<>();

        public void register() {
            // Unregistering first makes register safe to repeat, because EventBus rejects
            // registering the same subscriber twice. Failures are only printed.
            unregister();
            try {
                EventBus.getDefault().register(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void unregister() {
            try {
                EventBus.getDefault().unregister(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on an EventBus background thread and does nothing unless the local proxy runs.
         * removeAll receives the whole current address set, not just newly seen addresses.
         */
        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onBypassChanged(ProxyModels.LocalAddressChangedEvent ignored) {
            if (!LocalProxyManager.isProxyRunning()) {
                return;
            }
            for (String ip : LocalProxyManager.getIpAddresses()) {
                if (!bypassSet.contains(ip)) {
                    bypassSet.add(ip);
                }
            }
            ClashServiceClient.instance.removeAll(LocalProxyManager.getIpAddresses());
        }
    }

    /**
     * Only refreshConnection calls this, and only with true. It reports the proxy as started only
     * if LocalProxyManager does not already see it running, then posts EnabledFlag(true).
     */
    private void onConnectionChanged(boolean active) {
        if (active) {
            LogUtils.i("Connected...");
            if (!LocalProxyManager.isProxyRunning()) {
                LocalProxyManager.onProxyStateChanged(this, true);
            }
            EventBus.getDefault().post(new ProxyModels.EnabledFlag(true));
        } else {
            LocalProxyManager.onProxyStateChanged(this, false);
        }
    }

    /**
     * Posts the memo that TrafficRecorder stored; nothing is posted when there is none.
     */
    private void postStatus() {
        final ProxyModels.ServerNode status = TrafficRecorder.takeStoredMemo();
        if (status != null) {
            EventBus.getDefault().post(status);
        }
    }

    private static String emptySection(ClashProfile profile) {
        return "";
    }

    /**
     * Clash only ever gets rule or direct. Example: global is written as rule, buildRulesSection
     * then returns an empty list, and only the final MATCH,ProxyGroup applies, so all traffic goes
     * through the proxy group.
     */
    private static String getModeName() {
        if ("direct".equals(mode)) {
            return mode;
        }
        return "rule";
    }

    /**
     * Rules are generated only in rule mode; the other two modes rely on the trailing MATCH line
     * alone.
     */
    private static String buildRulesSection(List<String> domainList) {
        if ("global".equals(mode) || "direct".equals(mode)) {
            return "";
        }
        return buildRules(domainList);
    }

    /**
     * The same port is written as mixed-port, handed to LocalProxyManager in startVpn and returned
     * by getPort.
     */
    private static int getMixedPort() {
        return 7899;
    }

    private static String buildHostsSection(ClashProfile profile) {
        final Map<String, List<String>> hosts = profile.getHosts();
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }
        final StringBuilder hostsBuilder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : hosts.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            hostsBuilder.append("\n  '").append(entry.getKey()).append("'")
                    .append(": ").append(entry.getValue().get(0));
        }
        return hostsBuilder.toString();
    }

    /**
     * The hosts block is written only when buildHostsSection produced text, and use-hosts is true
     * exactly in that case. Everything after it is fixed, ending with a fallback key that has no
     * entries.
     */
    private static String buildDnsSection(ClashProfile profile, List<String> domainList) {
        final String hostsSection = buildHostsSection(profile);
        final String hosts = TextUtils.isEmpty(hostsSection) ? "" : ("hosts: " + hostsSection);
        return "\n" +
                hosts + "\n" +
                "dns:\n" +
                "  enable: true\n" +
                "  ipv6: false\n" +
                "  use-hosts: " + (!TextUtils.isEmpty(hosts)) + "\n" +
                "  listen: 0.0.0.0:1053\n" +
                "  enhanced-mode: redir-host\n" +
                "  fake-ip-range: 198.18.0.1/16\n" +
                "  nameserver-policy:\n" +
                "    '+.svc-one.example': 'https://1.1.1.1/dns-query'\n" +
                "    '+.svc-two.example': 'https://1.1.1.1/dns-query'\n" +
                "    '+.svc-three.example': 'https://1.1.1.1/dns-query'\n" +
                "    '+.svc-four.example': 'https://1.1.1.1/dns-query'\n" +
                "  default-nameserver:\n" +
                "    - udp://1.1.1.1:53\n" +
                "    - udp://8.8.8.8:53\n" +
                "    - tcp://1.1.1.1:53\n" +
                "    - tcp://8.8.8.8:53\n" +
                "    - tls://1.1.1.1:853\n" +
                "  nameserver:\n" +
                "    - udp://1.1.1.1:53\n" +
                "    - udp://8.8.8.8:53\n" +
                "    - tcp://1.1.1.1:53\n" +
                "    - tcp://8.8.8.8:53\n" +
                "    - tls://1.1.1.1:853\n" +
                "  fallback:";
    }

    /**
     * With DNS proxying on in the profile, every collected domain gets a DIRECT custom rule and
     * everything else falls to MATCH,PROXY. direct-ip-rule is always enabled; ip-list lists
     * LocalProxyManager's current addresses and is left out when that set is null or empty.
     */
    private static String buildClashForTsgSection(ClashProfile profile, List<String> domains) {
        final StringBuilder tsgBuilder = new StringBuilder();
        tsgBuilder.append("\nclash-for-tsg:");
        if (profile.isDnsProxyEnabled()) {
            tsgBuilder.append("\n  dns-proxy:");
            tsgBuilder.append("\n    enable: true");
            tsgBuilder.append("\n    copy-rules: mode-all");
            tsgBuilder.append("\n    custom-rules: ");
            for (String domain : domains) {
                tsgBuilder.append("\n      - DOMAIN-SUFFIX,").append(domain).append(",DIRECT");
            }
            tsgBuilder.append("\n      - MATCH,PROXY");
        }
        final Set<String> ipAddresses = LocalProxyManager.getIpAddresses();
        tsgBuilder.append("\n  direct-ip-rule:");
        tsgBuilder.append("\n    enable: true");
        if (ipAddresses != null && !ipAddresses.isEmpty()) {
            tsgBuilder.append("\n    ip-list:");
            for (String ipAddress : ipAddresses) {
                tsgBuilder.append("\n      - ").append(ipAddress);
            }
        }
        return tsgBuilder.toString();
    }

    /**
     * Hands the finished YAML to the Clash service helper under the given UUID and name.
     */
    private static void writeAndImportProfile(Context context, UUID uuid, String profileName, String config) {
        ClashKt.writeAndImportProfile(context, uuid, profileName, config);
    }

    /**
     * Builds the full YAML in this order: mode, log level, port, LAN, clash-for-tsg, DNS, proxies,
     * one url-test ProxyGroup holding every built proxy, then rules ending in MATCH,ProxyGroup. It
     * then imports the result. If no BoostInfo has a supported protocol, it throws before anything
     * is written.
     */
    private static void buildAndImportProfile(Context context, UUID uuid, String profileName, ClashProfile profile,
                                   Map<String, BoostInfo> boostInfos) throws Exception {
        final List<String> domainList = new ArrayList<>();
        final Map<String, String> proxies = buildProxyMap(boostInfos, domainList);
        if (proxies.isEmpty()) {
            throw new Exception("no supported protocol");
        }
        // Must run before the config string is built, since the tsg and rule sections read
        // domainList; profile domains and hostnames follow the server hosts.
        domainList.addAll(profile.getDomains());
        domainList.addAll(LocalProxyManager.getHostnames());
        final StringBuilder serverNames = new StringBuilder();
        final StringBuilder proxyList = new StringBuilder();
        for (Map.Entry<String, String> item : proxies.entrySet()) {
            serverNames.append("\n      - ").append(item.getKey());
            proxyList.append(item.getValue());
        }
        // fail-test is on only with two or more proxies. Example: one supported BoostInfo gives
        // fail-test: false.
        String config = "mode: " + getModeName() +
                "\nloglevel: " + "silent" +
                "\n" + "mixed-port: " + getMixedPort() +
                "\n" + "allow-lan: false" +
                buildClashForTsgSection(profile, domainList) +
                buildDnsSection(profile, domainList) +
                "\n" + "proxies: " + proxyList +
                "\n" + "proxy-groups:\n" +
                "  - name: \"ProxyGroup\"\n" +
                "    type: url-test\n" +
                "    proxies:" +
                serverNames +
                "\n    url: 'http://www.gstatic.com/generate_204'\n    tolerance: 150\n    interval: 300\n" +
                "    fail-test: " + (proxies.size() > 1) +
                "\n" + "rules: " + buildRulesSection(domainList) +
                "\n  - MATCH,ProxyGroup";
        writeAndImportProfile(context, uuid, profileName, config);
    }

    /**
     * Reuses the UUID saved in clash_conf, so each start overwrites the same imported profile. An
     * empty or unparsable value is replaced by a fresh UUID, which apply saves in the background.
     */
    private UUID getOrCreateUuid(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("clash_conf", Context.MODE_PRIVATE);
        try {
            final String uuidString = preferences.getString("clash_uuid", "");
            if (!TextUtils.isEmpty(uuidString)) {
                return UUID.fromString(uuidString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final UUID uuid = UUID.randomUUID();
        preferences.edit().putString("clash_uuid", uuid.toString()).apply();
        return uuid;
    }

    /**
     * Ids are "N" plus the running map size plus ":" plus the host, so equal hosts never collide.
     * Example: hosts a, a and b give N0:a, N1:a and N2:b. A null or empty host gives an id such as
     * "N3:".
     */
    private void applyConfig(Context context, UUID uuid, ClashProfile profile) throws Exception {
        final Map<String, BoostInfo> boostInfos = new LinkedHashMap<>();
        for (BoostInfo bi : profile.getBoostInfos()) {
            String lastPart = bi.getServerOrHost();
            if (TextUtils.isEmpty(lastPart)) {
                lastPart = "";
            }
            String serverId = "N" + boostInfos.size() + ":" + lastPart;
            boostInfos.put(serverId, bi);
        }
        // This is set before buildAndImportProfile runs, so it is replaced even when building the
        // config throws.
        this.boostInfos = boostInfos;
        final String name = profile.getName();
        // An empty title falls back to the app label; the result is stored as the service's app
        // name.
        String clashName = profile.getTitle();
        if (TextUtils.isEmpty(clashName)) {
            clashName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        buildAndImportProfile(context, uuid, name, profile, boostInfos);
        // ProfileStore is changed only after a successful import; if the import throws, its
        // earlier settings stay as they were.
        final ProfileStore profileStore = ProfileStore.getInstance();
        profileStore.getServiceStore().setBypassPrivateNetwork(true);
        profileStore.getServiceStore().setAccessControlMode(AccessControlMode.DenySelected);
        // Access control uses DenySelected with the profile's packages, minus this app's own
        // package.
        final Set<String> packages = new LinkedHashSet<>(profile.getPackages());
        packages.remove(context.getPackageName());
        profileStore.getServiceStore().setAccessControlPackages(packages);
        profileStore.getServiceStore().setActiveProfile(uuid);
        profileStore.getServiceStore().setAppName(clashName);
        profileStore.setSelectedProfileName(name);
    }

    // Picks the proxy with the lowest delay; the proxy reported as selected takes precedence.
    private ProxyModels.BoostState selectBestBoost() {
        if (boostInfos == null) { // not applied
            return null;
        }
        BoostInfo best = null;
        int min = Integer.MAX_VALUE;
        // registered starts empty and is read after loadProxyDelays returns; a non-empty value
        // names the proxy that overrides the delay comparison.
        final AtomicReference<String> registered = new AtomicReference<>("");
        final Map<String, Integer> proxyDelays = ClashServiceClient.instance.loadProxyDelays(registered);
        final Map<BoostInfo, Integer> boostInfoIntegerMap = new LinkedHashMap<>();
        if (proxyDelays != null) {
            for (Map.Entry<String, Integer> proxyDelay : proxyDelays.entrySet()) {
                // Delay entries whose names were not generated by applyConfig are skipped.
                BoostInfo info = boostInfos.get(proxyDelay.getKey());
                if (info == null) {
                    continue;
                }
                final int delay = proxyDelay.getValue();
                boostInfoIntegerMap.put(info, delay);
                // Only a strictly smaller delay replaces best, so ties keep the earlier entry.
                // Example: N0:a=120 then N1:b=80 picks N1:b with min 80.
                if (best == null || delay < min) {
                    best = info;
                    min = delay;
                }
            }
        }
        if (!TextUtils.isEmpty(registered.get())) {
            final BoostInfo info = boostInfos.get(registered.get());
            if (info != null) {
                best = info;
                // The delay comes from the same map, or is 65535 when missing. Example: selected
                // N0:a with delays {N1:b=80} gives best N0:a and 65535.
                final Integer delay = proxyDelays == null ? null : proxyDelays.get(registered.get());
                if (delay == null) {
                    min = 65535;
                } else {
                    min = delay;
                }
            }
        }
        // State is posted on every call, even when best is null because no delays matched;
        // refresh, getBoostResult and the health-check callback all end here.
        this.currentBoost = best;
        final ProxyModels.BoostState state = new ProxyModels.BoostState(best, min, boostInfoIntegerMap);
        EventBus.getDefault().post(state);
        return state;
    }

    private Context getContext() {
        return FobApp.getAppContext();
    }

    public void refresh() {
        selectBestBoost();
    }

    public ProxyModels.BoostState getBoostResult() {
        return selectBestBoost();
    }

    /**
     * Runs on AsyncTask's serial executor from bindService. Only a running service changes state
     * here; an idle one is just logged.
     */
    private void refreshConnection() {
        broadcasts.refresh();
        if (broadcasts.isClashRunning()) {
            onConnectionChanged(true);
        } else {
            LogUtils.i("not connect...");
        }
    }

    @Override
    public ClashProfile getConfig() {
        return this.profile;
    }

    @Override
    public void bindVpnHelper(NotifierProvider notifierProvider) {
        EventHelper.handle(this, notifierProvider);
    }

    /**
     * Added only once, in bindService. onStarted and onStopped bracket a session and drive the
     * shared listener, the preferences and LocalProxyManager.
     */
    private final Broadcasts.Observer broadcastCallback = new Broadcasts.Observer() {

        @Override
        public void onServiceRecreated() {
        }

        @Override
        public void onStarted() {
            // Stores the token that startVpn created for this session, then marks the start time
            // and removes any earlier stop time.
            PreferenceProvider2.getInstance().putString(KEY_TOKEN, token);
            PreferenceProvider2.getInstance().putLong(KEY_START, System.currentTimeMillis());
            PreferenceProvider2.getInstance().remove(KEY_STOP);
            LocalProxyManager.onProxyStateChanged(ClashManager.this, true);
            EventBus.getDefault().post(new ProxyModels.EnabledFlag());
            EventBus.getDefault().post(new ProxyModels.StateChangedEvent());
            bypassListener.register();
        }

        @Override
        public void onStopped(@Nullable String cause) {
            // The listener is removed before the proxy is reported stopped. An empty cause counts
            // as a normal stop and posts Flags(true, true); any other cause is posted as an
            // ErrorInfo.
            bypassListener.unregister();
            LocalProxyManager.onProxyStateChanged(ClashManager.this, false);
            PreferenceProvider2.getInstance().putLong(KEY_STOP, System.currentTimeMillis());
            if (TextUtils.isEmpty(cause)) {
                EventBus.getDefault().post(new ProxyModels.Flags(true, true));
            } else {
                EventBus.getDefault().post(new ProxyModels.ErrorInfo(TAG, cause, new Exception(cause)));
            }
        }

        @Override
        public void onTunnelState(@Nullable String tunnelState, @Nullable String data) {
            // Only health_check_process_done is acted on: a finished health check reruns selection
            // so listeners get fresh delays.
            if ("health_check_process_start".equals(tunnelState)) {
            } else if ("health_check_process_done".equals(tunnelState)) {
                selectBestBoost();
            } else if ("health_check_qualities".equals(tunnelState)) {
            }
        }

        @Override
        public void onProfileChanged() {
        }

        @Override
        public void onProfileLoaded() {
        }
    };

    @Override
    public void setConfig(ClashProfile profile) {
        this.profile = profile;
        currentBoost = null;
    }

    @Override
    public void init(Application application, boolean mainProcess, Class<?> activityClass, Class<?> notificationActivityClass, NotifierProvider notifierProvider) {
        final ComponentName componentName = new ComponentName(application, activityClass);
        // The same component name is passed for both slots of the registry.
        com.github.kr328.clash.common.ComponentRegistry.INSTANCE.init(application, componentName, componentName);
        com.github.kr328.clash.service.expose.ServiceHooks.Holder.factory = new ClashServiceAdapter.AdapterFactory();
        NotificationModule.register(new TrafficRecorder());
        ClashNotifications.register(application, notifierProvider);
        // The service is bound and status posted only in the main process.
        if (mainProcess) {
            // bind and postStatus need the application passed in here; the other registrations
            // above run in every process.
            ClashServiceClient.instance.bind(application);
            postStatus();
        }
    }

    @Override
    public void bindService(Context context) {
        ClashServiceClient.instance.bind(context);
        // The class-wide lock creates and registers the callback once for all instances.
        // broadcasts.register() still runs on every bind.
        synchronized (ClashManager.class) {
            if (broadcasts == null) {
                broadcasts = new Broadcasts((Application) getContext().getApplicationContext());
                broadcasts.addObserver(broadcastCallback);
            }
        }
        // register runs on every bind. refreshConnection is queued on the serial executor
        // afterwards, so the status check runs off the calling thread.
        broadcasts.register();
        AsyncTask.SERIAL_EXECUTOR.execute(this::refreshConnection);
    }

    @Override
    public void startVpn() {
        try {
            // The steps run in order: the listener is dropped, the config is applied, and only
            // then are the token and port changed and the service started. Any failure, including
            // no supported protocol, is posted as ErrorInfo, and the service is not started.
            bypassListener.unregister();
            final Context context = getContext();
            applyConfig(context, getOrCreateUuid(context), getConfig());
            token = UUID.randomUUID().toString();
            postStatus();
            LocalProxyManager.setLocalPort(getMixedPort());
            ClashKt.startClashServiceCompat(context, true);
        } catch (Exception e) {
            EventBus.getDefault().post(new ProxyModels.ErrorInfo(TAG, e.getMessage(), e));
        }
    }

    @Override
    public void unbindService() {
    }

    /**
     * The same map instance that applyConfig built; null before the first start.
     */
    public Map<String, BoostInfo> getBoostInfos() {
        return boostInfos;
    }

    public BoostInfo getCurrentBoost() {
        return currentBoost;
    }

    @Override
    public boolean stopVpn() {
        // Always returns true after asking the service to stop and posting the stored status.
        ClashKt.stopClashService(getContext());
        postStatus();
        return true;
    }

    /**
     * The fixed port written into every config.
     */
    public int getPort() {
        return getMixedPort();
    }

    public boolean isVpnActive() {
        return false;
    }
}
