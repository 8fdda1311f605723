/*
 * A mutable holder that the caller fills through the add and set methods before an engine reads it
 * back through the getters. The getters hand out the live collections, not copies, so adding
 * through getDomains or getHosts changes this profile. Packages keep insertion order and drop
 * duplicates, while boosts keep both order and duplicates, and their order decides which one is
 * primary.
 */
package config;

import android.text.TextUtils;

import com.melnovio.network.entity.BoostInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an engine needs for one connection: the servers (boosts, the first is the primary), the
 * packages that bypass the tunnel and the profile's name and title.
 */
public class ClashProfile {
    private final String name;
    private final String title;
    private final List<BoostInfo> boostInfos = new ArrayList<>();
    /**
     * LinkedHashSet: a package added twice appears once, and getDirects lists packages in
     * first-added order.
     */
    private final Set<String> packages = new LinkedHashSet<>();
    private final List<String> domains = new ArrayList<>();
    /**
     * Insertion-ordered map of string lists; it is filled only through the live map that getHosts
     * returns.
     */
    private final Map<String, List<String>> hosts = new LinkedHashMap<>();
    private boolean dnsProxyEnabled;
    private boolean supportBt;
    private boolean enableLog;
    private boolean useBackupServer;

    public ClashProfile(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setClashDnsViaProxy(boolean enabled) {
        this.dnsProxyEnabled = enabled;
    }

    public boolean isDnsProxyEnabled() {
        return dnsProxyEnabled;
    }

    /**
     * A package name whose traffic goes around the tunnel.
     */
    public void addDirectRule(String packageName) {
        // Null and empty names are skipped, so they never reach getDirects.
        if (!TextUtils.isEmpty(packageName)) {
            packages.add(packageName);
        }
    }

    public Collection<String> getPackages() {
        return packages;
    }

    public String getDirects(String separator) {
        // Packages a then b with separator "," give "a,b"; with no packages there is nothing to
        // join and the result is empty.
        return TextUtils.join(separator, packages);
    }

    public void addBoostInfo(BoostInfo boostInfo) {
        // Appends, so the first boost ever added stays primary; later ones only go to the end.
        boostInfos.add(boostInfo);
    }

    public Collection<BoostInfo> getBoostInfos() {
        return boostInfos;
    }

    public BoostInfo getPrimaryBoost() {
        // Null when no boost was added, so a caller has to check before connecting.
        return boostInfos.isEmpty() ? null : boostInfos.get(0);
    }

    /**
     * Extra domains that go DIRECT.
     */
    public Collection<String> getDomains() {
        return domains;
    }

    public Map<String, List<String>> getHosts() {
        return hosts;
    }

    public boolean isSupportBt() {
        return supportBt;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isUseBackupServer() {
        return useBackupServer;
    }
}
