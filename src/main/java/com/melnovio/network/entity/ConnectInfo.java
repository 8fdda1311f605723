/*
 * Connect response from the server: the chosen line, a session string and a Config that carries
 * one BoostInfo per protocol. Config.proto is an integer code that picks the protocol. The outer
 * is* methods pass through to Config and return false when no config arrived.
 */
package com.melnovio.network.entity;

import com.google.gson.annotations.SerializedName;
import com.melnovio.network.api.base.BaseResponse;

import model.Copyable;

import connect.ConnectResult;

public class ConnectInfo extends BaseResponse implements ConnectResult {
    @SerializedName("lineID")
    public int lineID;

    /**
     * Read from the JSON key "boostSession", not "session".
     */
    @SerializedName("boostSession")
    public String session;
    public Config config;
    public String protocol;
    public long cacheTime;

    public String lineName;
    public boolean supportBT;

    public int getLineId() {
        return lineID;
    }

    public void setLineId(int lineId) {
        this.lineID = lineId;
    }

    public boolean isSs() {
        return this.config != null && this.config.isSs();
    }

    public boolean isWs() {
        return this.config != null && config.isWs();
    }

    public boolean isGts() {
        return this.config != null && config.isGts();
    }

    public boolean isTrojan() {
        return this.config != null && config.isTrojan();
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The checks below map proto codes 0, 1, 3 and 5 to SS, GTS, WS and Trojan. Any other code, 2
     * for example, makes every check false.
     */
    public static class Config implements Copyable {

        public int proto;
        public String inJson;
        public String host;

        @SerializedName("SSConf")
        public BoostInfo ssConf;

        @SerializedName("GTSConf")
        public BoostInfo gtsConf;

        @SerializedName("SSWConf")
        public BoostInfo sswConf;

        /**
         * Has no annotation, so Gson reads it from the key "trojanConf", unlike the three
         * upper-case keys above.
         */
        public BoostInfo trojanConf;

        public boolean isSs() {
            return proto == 0;
        }

        public boolean isWs() {
            return proto == 3;
        }

        public boolean isGts() {
            return proto == 1;
        }

        public int getProto() {
            return proto;
        }

        public void setProto(int proto) {
            this.proto = proto;
        }

        public boolean isTrojan() {
            return proto == 5;
        }

        public BoostInfo getSsConf() {
            return ssConf;
        }

        public void setSsConf(BoostInfo ssConf) {
            this.ssConf = ssConf;
        }
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }
}
