/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

public class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, @Nullable ResponseInfo responseInfo) {
        // Cause always null; the SDK's can carry one.
        super(code, message, null);
        this.responseInfo = responseInfo;
    }

    @Nullable
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}
