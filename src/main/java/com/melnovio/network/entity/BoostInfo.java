/*
 * Holds one server entry for a tunnel connection as parsed from JSON, with the fields for several
 * protocol kinds in one flat shape. protocolType picks which kind applies, and the is* methods
 * check it. The host/server getters return whichever address field is set.
 */
package com.melnovio.network.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import model.Copyable;

public class BoostInfo implements Copyable {
    /**
     * Three AEAD cipher names offered as supported values; method holds the chosen name as a plain
     * string.
     */
    public static final String[] SUPPORT_METHOD = new String[]{
            "chacha20-ietf-poly1305", "aes-256-gcm", "aes-128-gcm"
    };
    public static final String AUTO = "auto";
    public static final String SS = "SS";
    public static final String TROJAN = "TROJAN";
    public static final String GTS = "GTS";
    public static final String SSW = "SSW";


    public String protocolType;
    /**
     * Boxed, so it stays null when the JSON leaves it out, which is not the same as false.
     */
    public Boolean udpOn;
    public String server;

    /**
     * Gson reads this from either "server_port" or "port" and writes it back as "server_port"; if
     * both keys are missing it stays 0.
     */
    @SerializedName(value = "server_port", alternate = "port")
    public int port;

    public int timeout;
    public int encrypt;
    @SerializedName("mTU")
    public int mtu;

    @SerializedName(value = "protocol", alternate = "proto")
    public String proto;
    public String line_id;
    public String gateway;
    public String method;

    public String gtsJson;
    public String trojanJson;


    public boolean enableMpx;

    public String password;

    public String net;
    public String token;

    @SerializedName("headerKey")
    public String header_key;

    public String host;

    /**
     * Prefers host. TextUtils.isEmpty treats null and "" alike, so host "" with server "a" returns
     * "a". If both are unset it returns server, which may be null.
     */
    public String getHostOrServer() {
        return TextUtils.isEmpty(host) ? server : host;
    }

    /**
     * Same choice as getHostOrServer but with server preferred.
     */
    public String getServerOrHost() {
        return TextUtils.isEmpty(server) ? host : server;
    }

    public String url;
    public String username;

    @Override
    public String toString() {
        return "BoostInfo{" +
                "server='" + server + '\'' +
                ", port=" + port +
                ", timeout=" + timeout +
                ", encrypt=" + encrypt +
                ", mtu=" + mtu +
                ", net='" + net + '\'' +
                ", proto='" + proto + '\'' +
                ", token='" + token + '\'' +
                ", header_key='" + header_key + '\'' +
                ", line_id='" + line_id + '\'' +
                ", gateway='" + gateway + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", method='" + method + '\'' +
                ", host='" + host + '\'' +
                ", enableMpx=" + enableMpx +
                '}';
    }

    /**
     * Each is* check calls equals on the constant, so a null protocolType gives false. Matching is
     * case-sensitive, so "ssw" is not SSW.
     */
    public boolean isSSW() {
        return SSW.equals(protocolType);
    }

    public boolean isGts() {
        return GTS.equals(protocolType);
    }

    public boolean isTrojan() {
        return TROJAN.equals(protocolType);
    }

    public boolean isSS() {
        return SS.equals(protocolType);
    }
}
