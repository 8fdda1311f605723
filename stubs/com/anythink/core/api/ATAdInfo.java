/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.core.api;

import java.util.UUID;

/** One ad served by the stand-in itself, under TopOn's own network (firm id 66). */
public class ATAdInfo {
    private final String placementId;
    private final String showId = UUID.randomUUID().toString();

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Fixed at 66 in this stub; TopOn returns the serving network's firm id.
     */
    public int getNetworkFirmId() {
        return 66;
    }

    public String getAdsourceId() {
        return placementId;
    }

    public String getShowId() {
        return showId;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }
}
