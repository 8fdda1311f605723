/*
 * Parcelable settings bundle passed from client to service through the binder's start call. The
 * constructor sets the server basics, and the remaining fields keep their defaults or are assigned
 * one by one. The is-methods classify proto and turn the boxed flags into plain booleans.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralarex.shadowsocks.Constants;

import java.util.Locale;

/**
 * One connection as the service runs it. proto is null or "SS" for plain Shadowsocks, "SSW" for
 * Shadowsocks over WebSocket, "TROJAN" or "GTS".
 */
public class SsConfig implements Parcelable {
    public String name;
    public String host;
    public String password;
    public String method;
    public String proto;
    public String username;
    public String url;
    public String trojanJson;
    public String gtsJson;
    public String directApps;
    /**
     * These defaults apply only to objects built by the constructor; a parcelled copy takes
     * whatever the sender wrote, null included.
     */
    public String individual = "";
    public String route = Constants.Route.ALL;
    public String route_path;
    public int remotePort;
    public int localPort = Constants.Default.LOCAL_PORT;
    public int sswTimeout;
    public boolean bypass;
    public boolean proxyApps;
    public boolean isKillSwitch;
    public boolean isEnableMpx;
    public boolean isRemoteDns;
    public boolean isSupportApp;
    public boolean killSwitchStopVpn;
    public boolean isEnableLog;
    public boolean ipv6;
    /**
     * Boxed and nullable; isUdpdns and isUseGo read null as false.
     */
    public Boolean udpdns = Boolean.FALSE;
    public Boolean isUseGo = Boolean.FALSE;

    public SsConfig(String name, String host, String password, String method, int remotePort) {
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
    }

    /**
     * Reads in exactly the order writeToParcel writes: thirteen strings, three ints, then one
     * boolean array; moving a field on one side only shifts every later value.
     */
    protected SsConfig(Parcel in) {
        name = in.readString();
        host = in.readString();
        password = in.readString();
        method = in.readString();
        proto = in.readString();
        username = in.readString();
        url = in.readString();
        trojanJson = in.readString();
        gtsJson = in.readString();
        directApps = in.readString();
        individual = in.readString();
        route = in.readString();
        route_path = in.readString();
        remotePort = in.readInt();
        localPort = in.readInt();
        sswTimeout = in.readInt();
        // The length must equal the written array's 11 entries, because Parcel.readBooleanArray
        // throws when the lengths differ; a new flag means changing both sides and this size
        // together.
        boolean[] flags = new boolean[11];
        in.readBooleanArray(flags);
        bypass = flags[0];
        proxyApps = flags[1];
        isKillSwitch = flags[2];
        isEnableMpx = flags[3];
        isRemoteDns = flags[4];
        isSupportApp = flags[5];
        killSwitchStopVpn = flags[6];
        isEnableLog = flags[7];
        ipv6 = flags[8];
        // Autoboxing here means the copy's udpdns and isUseGo are never null, even if the sender's
        // were.
        udpdns = flags[9];
        isUseGo = flags[10];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(host);
        dest.writeString(password);
        dest.writeString(method);
        dest.writeString(proto);
        dest.writeString(username);
        dest.writeString(url);
        dest.writeString(trojanJson);
        dest.writeString(gtsJson);
        dest.writeString(directApps);
        dest.writeString(individual);
        dest.writeString(route);
        dest.writeString(route_path);
        dest.writeInt(remotePort);
        dest.writeInt(localPort);
        dest.writeInt(sswTimeout);
        // The getters turn a null boxed flag into false before it is written, since the array
        // holds primitives.
        dest.writeBooleanArray(new boolean[]{bypass, proxyApps, isKillSwitch, isEnableMpx, isRemoteDns,
                isSupportApp, killSwitchStopVpn, isEnableLog, ipv6, isUdpdns(), isUseGo()});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SsConfig> CREATOR = new Creator<SsConfig>() {
        @Override
        public SsConfig createFromParcel(Parcel in) {
            return new SsConfig(in);
        }

        @Override
        public SsConfig[] newArray(int size) {
            return new SsConfig[size];
        }
    };

    public boolean isEnableLog() {
        return isEnableLog;
    }

    public boolean isUseGo() {
        return Boolean.TRUE.equals(isUseGo);
    }

    public boolean isUdpdns() {
        return Boolean.TRUE.equals(udpdns);
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public boolean isGts() {
        return "GTS".equalsIgnoreCase(proto);
    }

    public boolean isSsProto() {
        // A missing proto counts as plain Shadowsocks; e.g. null and "ss" both return true, while
        // "SSW" returns false.
        return proto == null || "SS".equalsIgnoreCase(proto);
    }

    public boolean isWebSocket() {
        return "SSW".equalsIgnoreCase(proto);
    }

    /**
     * Remote DNS is answered at the tunnel's gateway address, which tun2socks relays.
     */
    public String getDnsIp() {
        return String.format(Locale.ENGLISH, Constants.Default.PRIVATE_VLAN, "1");
    }

    public int getLocalPort() {
        return localPort;
    }

    @Override
    public String toString() {
        // Prints only the fields that describe the connection's shape; password, username, url,
        // the JSON blobs and the flags are left out.
        return "SsConfig{name=" + name + ", host=" + host + ", remotePort=" + remotePort + ", localPort=" + localPort
                + ", method=" + method + ", proto=" + proto + ", route=" + route + ", route_path=" + route_path + "}";
    }
}
