/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;

/** The response of a load. The stand-in serves every ad as AdMob itself (its own adapter). */
public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    /**
     * Always empty, where the SDK lists one entry per adapter tried.
     */
    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.emptyList();
    }
}
