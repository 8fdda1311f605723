/*
 * Deprecated abstract base with two no-op entry points: createAdView always returns null and
 * attachToLayout does nothing, so callers get no loader from it.
 */
package com.melnovio.common.ad.admob;

import android.content.Context;
import android.widget.FrameLayout;

import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.BaseAdLoader;

@Deprecated
public abstract class AdMobLegacyAd extends BaseAdLoader {
    public static AdLoader createAdView(
            Context context,
            String unitPlace,
            AdLoadManager loadCallback) {
        return null;
    }

    public void attachToLayout(FrameLayout layout) {
        return;
    }
}
