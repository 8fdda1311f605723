/*
 * Each call builds a new, unloaded FacebookInterstitialAd for the place; the context passed must
 * be an Activity, as that loader requires.
 */
package facebookad;

import android.content.Context;

import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;

/**
 * Makes the loader of a "facebook" ad source: a Meta Audience Network interstitial.
 */
public class FacebookAdFactory {

    public static AdLoader create(Context context, String place, AdLoadManager manager) {
        return new FacebookInterstitialAd(context, place, manager);
    }
}
