/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Context ignored; the status carries no adapter states, unlike the SDK's.
        standin.ads.PlaceholderAdActivity.answer(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }
}
