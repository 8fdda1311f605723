/*
 * Provides an abstract base for placements whose loads are gated by isRewardPending. loadIfIdle
 * and checkAndLoad call loadAd only when isRewardPending returns false. It also adds type-filtered
 * state checks over the inherited adLoaders list and a readable status string for the loader that
 * findAnyAd returns. sourceNames is only ever cleared here.
 */
package com.melnovio.common.ad.operator;

import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.api.AdInfo;

import java.util.List;
import java.util.Locale;

public abstract class CheckedOperator extends AdLoadManager {

    private List<String> sourceNames;


    public abstract boolean isRewardPending();

    public void onReset2() {
    }

    public boolean hasActiveAd() {
        return findAnyAd() != null;
    }

    /**
     * Calls checkLoaderTimeout on each loader it visits before reading that loader's state. It
     * returns true at the first loader of the given class or a subclass that is loading or loaded,
     * so later loaders go unchecked; an empty list gives false.
     */
    public boolean hasAdOfType(Class<?> cls) {
        long now = System.currentTimeMillis();
        for (AdLoader ad : adLoaders) {
            checkLoaderTimeout(ad, now);
            boolean typeMatch = cls.isAssignableFrom(ad.getClass());
            if (typeMatch) {
                boolean isLoading = ad.isLoading();
                if (isLoading || ad.isLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadIfIdle() {
        if (!isRewardPending()) {
            loadAd();
        }
    }

    public String getStatusReport() {
        if (adLoaders == null || adLoaders.isEmpty()) {
            // The value in parentheses is the negation of hasAdSources, so true there means there
            // are no sources.
            return "No ad register with source(" + !hasAdSources() + ")";
        }
        AdLoader as = findAnyAd();
        if (as == null) {
            return "No hasLoaded ad with ad size " + adLoaders.size();
        }
        boolean badAd = as.isInvalid();
        boolean isIng = as.isLoading();
        boolean isLoaded = as.isLoaded();
        // A loaded ad gets only a generic message; the detailed fields are reported only for an ad
        // that isn't loaded.
        if (isLoaded) {
            return "unknown reason of instance" + as;
        } else {
            String ad_type = as.getAdSource().getAd_type();
            String id = as.getAdSource().getUnit_id();
            String type = as.getAdSource().getType();
            return String.format(Locale.ROOT, "Ad not load, ing:%s, bad:%s, id:%s, type:%s, adType:%s", isIng, badAd, id, type, ad_type);
        }
    }

    @Override
    public boolean showAd(String context, AdInfo ad) {
        return super.showAd(context, ad);
    }

    public void checkAndLoad() {
        loadIfIdle();
    }

    public void clearSourceNames() {
        sourceNames = null;
    }
}
