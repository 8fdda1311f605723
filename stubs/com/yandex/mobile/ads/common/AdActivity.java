/* Stand-in for the Yandex Mobile Ads SDK's ad screen (com.yandex.mobile.ads), which can't be had: the class only. */
package com.yandex.mobile.ads.common;

/**
 * Empty here, unlike the SDK's screen, which shows the ad.
 */
public class AdActivity extends android.app.Activity {
}
