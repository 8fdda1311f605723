/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

/**
 * Carries no domain, unlike the SDK's AdError with getDomain.
 */
public class AdError {
    private final int code;
    private final String message;
    private final AdError cause;

    public AdError(int code, String message, @Nullable AdError cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Nullable
    public AdError getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + ", Cause: " + cause + " }";
    }
}
