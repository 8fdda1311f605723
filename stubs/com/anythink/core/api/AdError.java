/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;
    private final String platformCode;
    private final String platformMSG;

    public AdError(String code, String desc, String platformCode, String platformMSG) {
        this.code = code;
        this.desc = desc;
        this.platformCode = platformCode;
        this.platformMSG = platformMSG;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getPlatformMSG() {
        return platformMSG;
    }

    public String getFullErrorInfo() {
        return "code:[ " + code + " ]desc:[ " + desc + " ]platformCode:[ " + platformCode + " ]platformMSG:[ " + platformMSG + " ]";
    }
}
