/*
 * Static helpers around the ATSDK ad library: SDK setup with channel and user data plus an EU
 * consent check, recognition of ad-screen activity classes, and conversion of SDK ad info, status
 * objects and AdError values into network labels and app-level error codes. Every network label
 * comes from the getNetworkNameById table, reached through getNetworkName, the status and
 * ad-object wrappers, and parseNetworkFromError. The class keeps no mutable state; the activity
 * set and platformName are constants, and platformName is returned wherever no network can be
 * read.
 */
package com.melnovio.common.ad.topon;

import android.content.Context;
import android.text.TextUtils;

import com.anythink.basead.ui.ATLandscapeActivity;
import com.anythink.basead.ui.ATLandscapeTranslucentActivity;
import com.anythink.basead.ui.ATPortraitActivity;
import com.anythink.basead.ui.ATPortraitTranslucentActivity;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.core.api.NetTrafficeCallback;
import com.anythink.core.basead.ui.web.WebLandPageActivity;
import com.anythink.expressad.reward.player.ATRewardVideoActivity;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.bytedance.sdk.openadsdk.activity.TTAppOpenAdActivity;
import com.bytedance.sdk.openadsdk.activity.TTDelegateActivity;
import com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTInterstitialActivity;
import com.bytedance.sdk.openadsdk.activity.TTInterstitialExpressActivity;
import com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity;
import com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageActivity;
import com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageLink2Activity;
import com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.google.android.gms.ads.AdActivity;
import com.melnovio.network.UserSession2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopOnAdUtil {

    /**
     * Exact classes of third-party ad and ad landing screens; lookups rely on Class equality in a
     * HashSet, so a subclass of a listed activity is not matched.
     */
    private static final Set<Class<?>> adActivityClasses = new HashSet<>(Arrays.asList(
            AdActivity.class,
            com.yandex.mobile.ads.common.AdActivity.class,
            TTFullScreenExpressVideoActivity.class,
            TTFullScreenVideoActivity.class,
            TTRewardExpressVideoActivity.class,
            TTRewardVideoActivity.class,
            TTInterstitialExpressActivity.class,
            TTInterstitialActivity.class,
            TTLandingPageActivity.class,
            TTPlayableLandingPageActivity.class,
            TTVideoLandingPageLink2Activity.class,
            TTVideoLandingPageActivity.class,
            TTAppOpenAdActivity.class,
            TTDelegateActivity.class,
            TTWebsiteActivity.class,
            ATLandscapeActivity.class,
            ATLandscapeTranslucentActivity.class,
            ATPortraitActivity.class,
            ATPortraitTranslucentActivity.class,
            WebLandPageActivity.class,
            ATRewardVideoActivity.class
    ));

    /**
     * Fallback network label used when there is no ad info, no entries, or an error leaves nothing
     * more specific.
     */
    private static final String platformName = "topon";


    /**
     * Returns without doing anything if either credential is null or empty. The custom map and
     * channel values are handed to ATSDK before ATSDK.init, so they are already set when the SDK
     * starts. The user id is read from UserSession2 at call time, and a later change is not
     * written into this map. Any Throwable during setup is printed and swallowed, so the caller
     * gets no sign of failure.
     */
    public static void initAds(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        try {
            String channel = AppUtils.getChannel();
            Map<String, Object> customMap = new HashMap<>();
            customMap.put("channel", channel);
            customMap.put("sub_channel", "");
            customMap.put("user_id", UserSession2.getInstance().getUserId());
            ATSDK.initCustomMap(customMap);

            // 设置渠道和子渠道
            ATSDK.setChannel(channel);
            ATSDK.setSubChannel("");

            ATSDK.init(context, appId, appKey);

            // The EU check reports through this callback, which captures the same context. The
            // consent dialog appears only when the traffic is EU and the SDK reports GDPR data
            // level 2; errors are only logged.
            ATSDK.checkIsEuTraffic(context, new NetTrafficeCallback() {
                @Override
                public void onResultCallback(boolean isEU) {
                    if (isEU && ATSDK.getGDPRDataLevel(context) == 2) {
                        ATSDK.showGdprAuth(context);
                    }
                    LogUtils.d("onResultCallback:" + isEU);
                }

                @Override
                public void onErrorCallback(String s) {
                    LogUtils.e("onErrorCallback:" + s);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact-class membership test against adActivityClasses.
     */
    public static boolean isAdActivity(Class<?> aClass) {
        return adActivityClasses.contains(aClass);
    }

    /**
     * Walks the whole set and returns true as soon as ActivityStack reports that it contains any
     * listed class, and false only after every class has been checked. The set's iteration order
     * is unspecified, which does not affect the boolean result.
     */
    public static boolean isAdActivityOnTop() {
        for (Class<?> activityClass : adActivityClasses) {
            if (ActivityStack.getInstance().containsActivity(activityClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the SDK GDPR level to three states. Non-EU traffic gives -1, level 0 gives 1 and level
     * 1 gives 0. Any other level, or any Throwable (including one from the EU check), also gives
     * -1. The 0/1 mapping is inverted, so callers must not compare the result with the raw SDK
     * level.
     */
    public static int getGdprConsentStatus(Context context) {
        try {
            if (!isEuTraffic(context)) {
                return -1;
            }
            int level = ATSDK.getGDPRDataLevel(context);
            if (level == 0) {
                return 1;
            }
            if (level == 1) {
                return 0;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    public static boolean isEuTraffic(Context context) {
        return ATSDK.isEUTraffic(context);
    }

    /**
     * Turns a numeric network firm id from the SDK into a readable label. Ids that are not listed
     * fall through to "Unknown(<id>)", so 999 gives "Unknown(999)". Some labels contain non-ASCII
     * text, so consumers must handle Unicode.
     */
    private static String getNetworkNameById(int firmId) {
        switch (firmId) {
            case 2:
                return "Admob";
            case 1:
                return "Facebook(Meta)";
            case 7:
                return "Mopub";
            case 5:
                return "Applovin";
            case 17:
                return "Oneway";
            case 6:
                return "Mintegral";
            case 35:
                return "交叉推广（MyOffer）";
            case 9:
                return "Chartboost";
            case 12:
                return "UnityAds";
            case 8:
                return "腾讯广告（GDT）";
            case 50:
                return "Pangle";
            case 15:
                return "穿山甲（CSJ）";
            case 4:
                return "Flurry";
            case 39:
                return "Huawei";
            case 23:
                return "Nend";
            case 10:
                return "Tapjoy";
            case 32:
                return "myTarget";
            case 26:
                return "SuperAwesome";
            case 21:
                return "Appnext";
            case 22:
                return "百度";
            case 51:
                return "游可赢（Klevin）";
            case 24:
                return "Maio";
            case 19:
                return "金山云";
            case 40:
                return "Helium";
            case 3:
                return "Inmobi";
            case 11:
                return "Ironsource";
            case 16:
                return "聚量传媒";
            case 14:
                return "Adcolony";
            case 45:
                return "Kidoz";
            case 66:
                return "TopOn Adx";
            case 37:
                return "Fyber";
            case 28:
                return "快手";
            case 49:
                return "米盟";
            case 13:
                return "Vungle";
            case 29:
                return "Sigmob";
            case 34:
                return "Yandex";
            case 36:
                return "Ogury";
            case 25:
                return "Start.io";
        }
        return "Unknown(" + firmId + ")";
    }

    /**
     * Joins the label of every entry with commas, so ids 998 and 999 give
     * "Unknown(998),Unknown(999)". A null list, an empty list, or a failure before anything is
     * appended all yield platformName, because the builder stays empty.
     */
    @Deprecated
    private static String getNetworkNames(List<ATAdInfo> sdkEntries) {
        StringBuilder b = new StringBuilder();
        try {
            if (sdkEntries != null) {
                if (sdkEntries.isEmpty()) {
                    return platformName;
                }
                for (ATAdInfo o : sdkEntries) {
                    b.append(getNetworkNameById(o.getNetworkFirmId())).append(",");
                }
                // Drops the separator appended after the last entry.
                if (b.length() > 0) {
                    b.deleteCharAt(b.length() - 1);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(b)) {
            return platformName;
        }
        return b.toString();
    }


    /**
     * Copies the raw SDK code and the underlying network's code and message into a map under fixed
     * keys. Values are whatever AdError returns; HashMap also accepts nulls.
     */
    public static Map<String, String> buildErrorInfo(AdError error) {
        Map<String, String> map = new HashMap<>();
        map.put("raw_error_code", error.getCode());
        map.put("platform_code", error.getPlatformCode());
        map.put("platform_msg", error.getPlatformMSG());
        return map;
    }

    /**
     * Collapses SDK error codes into a few app codes: for example "4002" becomes "2003", "9999"
     * becomes "2004", "2008" becomes "2002", "4005" becomes "2000" and "4007" becomes "2001". Any
     * other non-empty code, such as "1234", becomes "2100". A null or empty code returns an empty
     * string instead of a code.
     */
    public static String mapErrorCode(AdError error) {
        if (TextUtils.isEmpty(error.getCode())) {
            return "";
        }
        String s = error.getCode();
        switch (s) {
            case "2006":
            case "3002":
            case "3003":
            case "4002":
            case "4003":
            case "4004":
            case "9992":
                return "2003";

            case "2001":
            case "3001":
            case "9990":
            case "9991":
            case "9999":
                return "2004";

            case "2005":
            case "2007":
            case "2008":
            case "2009":
                return "2002";

            case "4001":
            case "4005":
                return "2000";

            case "4007":
                return "2001";

            default:
                return "2100";

        }
    }


    /**
     * Pulls the first network_firm_id[...] value out of the full error text. The result is an
     * empty string when nothing matches, the captured text is blank, or anything throws; a null
     * error string makes the matcher throw.
     */
    public static String parseNetworkFromError(AdError error) {
        try {
            // The lazy group stops at the first closing bracket, so "network_firm_id[ 999 ]"
            // captures " 999 ", which is trimmed to "999".
            Pattern r = Pattern.compile("network_firm_id\\[(.+?)\\]");
            String errorStr = error.getFullErrorInfo();
            Matcher m = r.matcher(errorStr);
            String find;
            if (m.find()) {
                String group = m.group(1);
                if (group == null) {
                    return "";
                }
                find = group.trim();
                if (TextUtils.isEmpty(find)) {
                    return "";
                }
            } else {
                return "";
            }
            String networkFirm;
            try {
                // A numeric id goes through the label table, so "999" yields "Unknown(999)". Text
                // that is not an integer, such as "abc", is returned unchanged rather than
                // dropped.
                int networkFirmId = Integer.parseInt(find);
                networkFirm = getNetworkNameById(networkFirmId);
            } catch (Throwable e) {
                networkFirm = find;
            }
            return networkFirm;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Null info yields platformName; otherwise the firm id is looked up in the label table. The
     * catch path falls back to the raw id as a decimal string.
     */
    public static String getNetworkName(ATAdInfo info) {
        if (info == null) {
            return platformName;
        }
        try {
            return getNetworkNameById(info.getNetworkFirmId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return String.valueOf(info.getNetworkFirmId());
    }


    /**
     * A null status gives an empty string, unlike getNetworkName, which returns platformName for
     * null info. A status whose top ad info is null therefore still ends up as platformName.
     */
    public static String getStatusNetworkName(ATAdStatusInfo statusInfo) {
        if (statusInfo == null) {
            return "";
        }
        return getNetworkName(statusInfo.getATTopAdInfo());
    }

    /**
     * Asks the interstitial for its current status. Any Throwable, including one from a null
     * interstitial, falls back to platformName.
     */
    public static String getInterstitialNetworkName(ATInterstitial interstitial) {
        try {
            return getStatusNetworkName(interstitial.checkAdStatus());
        } catch (Throwable throwable) {
            return platformName;
        }
    }

    /**
     * Same lookup for a reward video ad, with the same platformName fallback on any Throwable.
     */
    public static String getRewardVideoNetworkName(ATRewardVideoAd rewardVideoAd) {
        try {
            return getStatusNetworkName(rewardVideoAd.checkAdStatus());
        } catch (Throwable throwable) {
            return platformName;
        }
    }

}
