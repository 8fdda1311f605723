package facebookad;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;

/**
 * Makes the loader of a "facebook" ad source. This build has no Meta Audience Network loader, so
 * such a source gets none and AdLoadManager skips it, as it does for AdMobLegacyAd.
 */
public class FacebookAdFactory {

    public static AdLoader create(Context context, String place, AdLoadManager manager) {
        LogUtils.w("no facebook ad loader for place " + place);
        return null;
    }
}
