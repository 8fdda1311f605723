/*
 * Per-app proxy settings that store the app list as one comma-joined string in apps.
 */
package com.melnovio.network.entity;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.Copyable;

public class ProxyAppInfo implements Copyable {
    public boolean proxyApps;

    public boolean bypass;
    public String apps;

    /**
     * A non-empty list sets proxyApps and joins with a leading comma that substring(1) drops:
     * ["a","b"] builds ",a,b" and then "a,b". A null or empty list leaves apps "" and proxyApps
     * false.
     */
    public ProxyAppInfo(List<String> apps) {
        proxyApps = false;
        this.bypass = false;
        this.apps = "";
        if (!CollectionUtils.isEmpty(apps)) {
            proxyApps = true;
            for (String app : apps) {
                this.apps += "," + app;
            }
            this.apps = this.apps.substring(1);
        }
        LogUtils.e("jimmy apps  " + this.apps);
    }

    public ProxyAppInfo() {
        proxyApps = false;
        this.bypass = false;
        this.apps = "";
    }

    /**
     * Splits on commas. String.split drops trailing empty pieces, so "a,b," gives {a, b}, while ""
     * gives a set holding one empty string.
     */
    public Set<String> getApps() {
        String[] array = apps.split(",");
        return new HashSet<>(Arrays.asList(array));
    }

    /**
     * Appends a comma after every entry, in set iteration order, so {a, b} may store "a,b,". Null
     * stores "". proxyApps is left unchanged.
     */
    public void setApps(Set<String> apps) {
        StringBuilder stringBuilder = new StringBuilder();
        if (apps != null) {
            for (String app : apps) {
                stringBuilder.append(app);
                stringBuilder.append(",");
            }
        }

        this.apps = stringBuilder.toString();
    }

    @Override
    public String toString() {
        return "ProxyAppInfo{" +
                "proxyApps=" + proxyApps +
                ", bypass=" + bypass +
                ", apps='" + apps + '\'' +
                '}';
    }
}
