/*
 * User profile and membership response covering expiry, contact details, purchase state,
 * invitation data and several feature switches. The connection mode sits in the private
 * connect_mode field and is read only through the deprecated isUse checks. Each check compares it,
 * ignoring case, against the LINE_MODE constants.
 */
package com.melnovio.network.entity.user;

import com.melnovio.network.api.base.BaseResponse;

public class UserInfo extends BaseResponse {

    public static final String LINE_MODE_TRONJAN = "trojan";
    public static final String LINE_MODE_GTS = "gts-all";
    public static final String LINE_MODE_MPX = "ssw-mpx";
    public static final String LINE_MODE_SSW = "ssw";
    public static final String LINE_MODE_SS = "ss-all";
    // 过期时间
    public String expire_at;      //會員到期時間
    /**
     * Same expiry as expire_at, in epoch seconds.
     */
    public long   expire_at_time; //會員到期時間, 秒为单位
    public boolean expired;
    // info
    public String nick;
    public String ads_free_before;     //免广告过期时间预留
    public boolean ads_free;           // 是否免广告
    public String email;
    public String cc;
    public String phone;
    public boolean email_verified;
    public boolean password_setup;// 密码是否设置
    public boolean is_pro_user;
    public int user_id;
    public int transocks_id;
    // costs
    public boolean purchased;
    public boolean subscribed;
    /**
     * Defaults to ss-all when the field initializers run, so isUseSs is true until a payload sets
     * another mode; if the object is built without its initializers the field is null and every
     * isUse check returns false.
     */
    private String connect_mode  = "ss-all"; // 线路连接模式
    public boolean free_trial;
    public int ads_remaining_days;
    public int remaining_seconds; //剩余使用时间
    public long created_at_time;
    public String invitation_code;  //返回邀请码
    public boolean invited;     // 是否已被邀请
    // fake field:
    public boolean is_device_login; // 是否设备登录 ,此本地字段

    public boolean is_video_ads_max;//是否看视频广告达到上限
    /**
     * These switches start true and stay true unless the payload sets them to false.
     */
    public boolean clash_dns_via_proxy = true;// clash dns通过代理的开关, true代表dns走代理
    public boolean experiment_always_conn_multi = true;
    /** 实验开关 */
    public boolean experiment_clash_for_single = true;

    /**
     * 需改用更细的{@link com.melnovio.network.entity.line.LineInfo#supportWs()}来判断
     */
    @Deprecated
    public boolean isUseSs() {
        // True only for ss-all in any letter case.
        return LINE_MODE_SS.equalsIgnoreCase(connect_mode);
    }

    /**
     * ssw 或 ssw-mpx 均视为使用ws
     *
     * @see com.melnovio.network.entity.line.LineInfo#supportWs()
     */
    @Deprecated
    public boolean isUseWs() {
        // Example: connect_mode SSW-MPX makes both this and isUseMpx true, while ssw alone makes
        // only this true.
        return LINE_MODE_SSW.equalsIgnoreCase(connect_mode) || LINE_MODE_MPX
            .equalsIgnoreCase(connect_mode);
    }

    /**
     * 使用mpx线路判断
     *
     * @see com.melnovio.network.entity.line.LineInfo#supportWs()
     */
    @Deprecated
    public boolean isUseMpx() {
        return LINE_MODE_MPX.equalsIgnoreCase(connect_mode);
    }

    /**
     * 需改用更细的{@link com.melnovio.network.entity.line.LineInfo#supportWs()}来判断
     */
    @Deprecated
    public boolean isUseGts() {
        // True only for gts-all in any letter case.
        return LINE_MODE_GTS.equalsIgnoreCase(connect_mode);
    }

    @Override
    public String toString() {
        // The field list is written by hand: connect_mode is labelled connect_modes, and
        // is_video_ads_max, clash_dns_via_proxy and the experiment switches are left out, so new
        // fields must be added here.
        return "UserInfo{" +
                "expire_at='" + expire_at + '\'' +
                ", expire_at_time=" + expire_at_time +
                ", expired=" + expired +
                ", nick='" + nick + '\'' +
                ", ads_free_before='" + ads_free_before + '\'' +
                ", ads_free=" + ads_free +
                ", email='" + email + '\'' +
                ", cc='" + cc + '\'' +
                ", phone='" + phone + '\'' +
                ", email_verified=" + email_verified +
                ", password_setup=" + password_setup +
                ", is_pro_user=" + is_pro_user +
                ", user_id=" + user_id +
                ", transocks_id=" + transocks_id +
                ", purchased=" + purchased +
                ", subscribed=" + subscribed +
                ", free_trial=" + free_trial +
                ", ads_remaining_days=" + ads_remaining_days +
                ", remaining_seconds=" + remaining_seconds +
                ", created_at_time=" + created_at_time +
                ", invitation_code='" + invitation_code + '\'' +
                ", invited=" + invited +
                ", is_device_login=" + is_device_login +
                ", connect_modes='" + connect_mode + '\'' +
                '}';
    }
}
