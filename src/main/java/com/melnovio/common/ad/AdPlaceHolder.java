/*
 * AdInfo value holding the two strings given to the constructor, which getPlacement and getUnitId
 * return, plus a display options object. createEmpty leaves both strings null.
 */
package com.melnovio.common.ad;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.api.AdDisplayOptions;
import com.melnovio.common.ad.api.AdInfo;

public class AdPlaceHolder implements AdInfo {

    private final String slot, place;

    public AdPlaceHolder(String place) {
        this(null, place);
    }

    public AdPlaceHolder(String slot, String place) {
        this.slot = slot;
        this.place = place;
    }

    public static AdPlaceHolder createEmpty() {
        return new AdPlaceHolder(null, null);
    }

    /**
     * Each holder creates its own options, so changes made through getDisplayOptions affect only
     * that holder.
     */
    private final AdDisplayOptions displayOptions = new AdDisplayOptions();

    @Override
    public String getPlacement() {
        return slot;
    }

    @Override
    public String getUnitId() {
        return place;
    }

    @Override
    public @NonNull AdDisplayOptions getDisplayOptions() {
        return displayOptions;
    }
}
