/*
 * Gives a read-only view of one ad: its unit id, its placement and non-null display options.
 */
package com.melnovio.common.ad.api;

import androidx.annotation.NonNull;

public interface AdInfo {
    String getUnitId();
    @NonNull
    AdDisplayOptions getDisplayOptions();

    String getPlacement();

}
