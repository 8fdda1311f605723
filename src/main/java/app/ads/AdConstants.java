package app.ads;

/**
 * 广告常量
 */
public interface AdConstants {

    // ======= 插屏广告触发点 =======
    /**
     * Splash
     */
    String SPLASH = "splash";

    /**
     * Main
     */
    String MAIN = "main";

    /**
     * 返回首页
     */
    String BACK_HOME = "back_home";

    /**
     * 连接结果广告
     */
    String CONNECT_RESULT = "connect_result";

    /**
     * 首页底部广告
     */
    String HOME_BANNER = "home_banner";

    // ======= 激励广告触发点 =======

    /**
     * Main
     */
    String REWARD_ADS_MAIN_ONE = "reward_ads_main";

    /**
     * ONE, TWO and THREE all hold "reward_ads_main", so these trigger points compare equal and
     * cannot be told apart by value.
     */
    String REWARD_ADS_MAIN_TWO = "reward_ads_main";

    String REWARD_ADS_MAIN_THREE = "reward_ads_main";

    String REWARD_INTERSTITIAL_MAIN = "reward_Interstitial_main";

    // ======= 广告点击次数 =======

    String AD_CLICK_TIMES = "ad_click_times";
    String NATIVE_AD_SHOW_TIMES = "native_ad_show_times";
    int MAX_AD_LIMIT = 30;

    // ======= 广告来源 =======

    /**
     * facebook
     */
    String FACEBOOK = "facebook";

    /**
     * pangle
     */
    String PANGLE = "pangle";

    /**
     * 插屏
     */
    String INTERSTITIAL_AD = "interstitial";

    /**
     * topon
     */
    String TOPON = "topon";

    /**
     * 插屏
     */
    String TOPON_INTERSTITIAL_AD = "interstitial";

    /**
     * 激励视频（Video Ads）
     */
    String REWARD_VIDEO_TYPE = "reward_video";

    /**
     * 激励插屏（Rewarded Interstitial Ads）
     */
    String REWARD_INTERSTITIAL_TYPE = "reward_Interstitial";

    /*
     * admob
     */
    String ADMOB = "admob";
    /*
     * admob 开屏
     */
    String OPEN_AD = "open";

    /**
     * admob 原生
     */
    String NATIVE_AD = "native";

    /**
     * admob 插屏
     */
    String ADMOB_INTERSTITIAL_AD = "interstitial";

    /**
     * admob 激励视频（Video Ads）
     */
    String ADMOB_REWARD_VIDEO_TYPE = "reward_video";

    /**
     * admob 激励插屏（Rewarded Interstitial Ads）
     */
    String ADMOB_REWARD_INTERSTITIAL_TYPE = "reward_Interstitial";

}
