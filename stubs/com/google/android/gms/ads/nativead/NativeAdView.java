/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A bare FrameLayout, without the SDK's setNativeAd and asset-view setters.
 */
public final class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }
}
