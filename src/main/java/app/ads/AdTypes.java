/*
 * Classifies an ad by its type string only, comparing it with the shared constants; a null type
 * gives false.
 */
package app.ads;

/**
 * 广告类型
 */
public final class AdTypes {

    /**
     * 激励广告
     */
    public static boolean isRewardVideo(String adLocation, String adType) {
        return AdConstants.REWARD_VIDEO_TYPE.equals(adType) ||
                AdConstants.REWARD_INTERSTITIAL_TYPE.equals(adType);
    }

    /**
     * 插屏广告
     */
    public static boolean isInterstitial(String adLocation, String adType) {
        // Matches the interstitial value that each network's interstitial constant shares.
        return AdConstants.INTERSTITIAL_AD.equals(adType);
    }

    /**
     * 原生广告
     */
    public static boolean isNative(String adLocation, String adType) {
        return AdConstants.NATIVE_AD.equals(adType);
    }
}
