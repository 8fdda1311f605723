/*
 * Holds the app configuration the server returns, as a response entity with public fields. It
 * covers update and version data, support and share links, ad switches and limits, banner and
 * side-button content, push texts, and notice messages nested in a MessageInfo.
 */
package com.melnovio.network.api.entity;

import com.melnovio.network.base.R;
import com.tordevio.core.util.ResUtils;
import com.melnovio.network.api.base.BaseResponse;

/**
 * Fields that have initializers start with those defaults when an instance is constructed. The
 * others start at Java defaults: null, 0 or false.
 */
public class AppInfo extends BaseResponse {
    public int build_version;
    public String update_website;
    public boolean force_update;
    public String help_center_url = "https://www.app-site.example/help-center/app";
    public String feedback_url = "https://www.app-site.example/help-center/feedback";
    public String live_chat_url = "https://tawk.to/chat/YOUR_TAWK_PROPERTY_ID/default";
    public String offical_website_url = "https://www.app-site.example/download/android";
    public String qq_key;
    public String paypal_account;
    public String alipay_account;
    public String wxchat_account;

    public String upgrade_package_name;
    public String tv_download_link;
    public String tv_google_download_link;
    public int tv_build_version;

    public boolean enable_boost_service;
    public boolean ads_free;
    public String ads_free_before;

    public String admob_interstitial_ads;
    public String admob_native_ads;

    public String admob_app_id;

    public String customer_support_num;
    public String share_content;
    public String share_url;
    public String version;
    public String help_url;
    public String award_rules = "https://www.app-site.example/account/award-rules-app";

    /**
     * Defaults to true, unlike the other boolean flags, which start false.
     */
    public boolean is_launch_show_ad = true;

    public String topview_banner_url;
    public String rootview_banner_url;
    public String rootview_banner_direct;
    public String profile_banner_url;
    public String qq_group_num;
    public String qq_group_uin;
    public String join_group_url;

    public String android_push_msg;
    public String android_push_url;
    public String pc_push_msg;
    public String pc_push_url;

    /**
     * Read from the app's string resources when the object is constructed, so constructing an
     * AppInfo needs ResUtils to be able to reach resources.
     */
    public String connect_check_url = ResUtils.getString(R.string.connect_check_url);

    /**
     * Defaults to 10 checks.
     */
    public int kill_switch_check_times = 10;
    public String login_notice;

    public String native_ads_control;
    public String banner_ads_control;
    public String boot_ads_control;
    public String boot_image_url;
    public String boot_jump_url;
    public boolean enable_subscription;
    public int banner_limit_time = 60; //banner 广告停留时间 单位 秒
    public int result_limit_time = 10;  //结果页插屏广告停留时间 单位 秒
    /**
     * Defaults to 5.
     */
    public int ad_max_click = 5;
    public String enable_buy_goods;
    public String ip_checker_domain;

    public boolean is_app_wall_enabled;
    public String db_pay_enabled;
    /**
     * Stays null unless it is set, so readers must check it before reading a message.
     */
    public MessageInfo messages;

    public int boot_ads_freq;

    public boolean right_button_display;
    public String right_button_image;
    public String right_button_text;
    public String right_button_link;

    public boolean left_button_display;
    public String left_button_image;
    public String left_button_text;
    public String left_button_link;

    public boolean android_enable_sponsor;
    public boolean has_dangbei_tv;
    public boolean is_enable_aliyun_log;
    public int aliyun_log_interval;
    public String tv_force_version;
    public String tv_qq_group_qr_code;
}
