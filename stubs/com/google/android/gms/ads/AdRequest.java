/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
