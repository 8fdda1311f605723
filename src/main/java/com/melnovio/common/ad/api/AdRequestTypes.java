/*
 * Groups small request holder classes. Most pair an AdsInfo ad source bean with a splash flag, and
 * some add a placement, an error message, a unit id and tag, or a loader. Those classes extend the
 * package-private AdSourceHolder, while RequestParams, ToggleFlag and Placeholder stand alone.
 * Every field is public, and only RequestParams and TrackedRequest mark some fields final.
 */
package com.melnovio.common.ad.api;

import androidx.annotation.Nullable;

import com.melnovio.common.ad.AdLoader;
import com.melnovio.network.entity.ad.AdsInfo;

public class AdRequestTypes {

    /**
     * This is the base holder. isSplash is either passed in or derived from the placement, and the
     * boolean constructor leaves placement null.
     */
    static class AdSourceHolder {
        public String placement;
        public AdsInfo.AdListBean.AdSourceBean source;
        public boolean isSplash;

        public AdSourceHolder(AdsInfo.AdListBean.AdSourceBean source, boolean isSplash) {
            this.source = source;
            this.isSplash = isSplash;
        }

        public AdSourceHolder(AdsInfo.AdListBean.AdSourceBean source, String placement) {
            this.source = source;
            this.placement = placement;
            // Only the exact, case-sensitive string "splash" yields true. A null placement gives
            // false without throwing, because equals is called on the literal.
            this.isSplash = "splash".equals(placement);
        }
    }

    /**
     * BasicRequest and SimpleRequest add nothing beyond the boolean constructor, so placement
     * stays null for both.
     */
    public static class BasicRequest extends AdSourceHolder {
        public BasicRequest(AdsInfo.AdListBean.AdSourceBean s, boolean isSplash) {
            super(s, isSplash);
        }
    }

    public static class SimpleRequest extends AdSourceHolder {
        public SimpleRequest(AdsInfo.AdListBean.AdSourceBean s, boolean isSplash) {
            super(s, isSplash);
        }
    }

    public static class KeyedRequest extends AdSourceHolder {
        public KeyedRequest(AdsInfo.AdListBean.AdSourceBean s, boolean isSplash) {
            super(s, isSplash);
        }

        /**
         * In this placement form, isSplash follows from the placement: "splash" gives true and
         * "main" gives false.
         */
        public KeyedRequest(AdsInfo.AdListBean.AdSourceBean source, String placement) {
            super(source, placement);
        }
    }

    /**
     * The third constructor argument, the load error's message, is stored in errorMessage, so
     * placement stays null.
     */
    public static class LabeledRequest extends AdSourceHolder {
        public String errorMessage;
        public LabeledRequest(AdsInfo.AdListBean.AdSourceBean adSourceBean, boolean isSplash, String errorMessage) {
            super(adSourceBean, isSplash);
            this.errorMessage = errorMessage;
        }
    }

    public static class RequestParams {
        public final String rewardId;
        public final Object extra;
        public final String position;
        /**
         * consumed is the only field that can change after construction, and it starts out false.
         */
        public boolean consumed = false;
        public final String name;

        /**
         * The arguments come in the order name, position, rewardId, arg, which differs from the
         * order the fields are declared in; arg is stored as extra.
         */
        public RequestParams(String name,String position, String rewardId, Object arg) {
            this.rewardId = rewardId;
            this.extra = arg;
            this.position = position;
            this.name = name;
        }
    }

    public static class TrackedRequest extends AdSourceHolder {
        public final String adUnitId;
        public final String adTag;
        public final boolean isReward;

        /**
         * Shortcut that marks the request as not from a rewarded ad.
         */
        public TrackedRequest(AdsInfo.AdListBean.AdSourceBean source,boolean isSplash,
                              @Nullable AdInfo adInfo) {
            this(source,isSplash,false,adInfo);
        }

        public TrackedRequest(AdsInfo.AdListBean.AdSourceBean source, boolean isSplash,boolean isReward,
                              @Nullable AdInfo adInfo) {
            super(source, isSplash);
            // adUnitId is read from getUnitId() and adTag from getPlacement().
            this.adUnitId = adInfo == null ? null : adInfo.getUnitId();
            // A null adInfo leaves both adUnitId and adTag null, without calling any getter.
            this.adTag = adInfo != null ? adInfo.getPlacement() : null;
            this.isReward = isReward;
        }
    }

    /**
     * Wraps a single boolean whose value can be changed after construction.
     */
    public static class ToggleFlag {
        public boolean enabled;

        public ToggleFlag(boolean v) {
            enabled = v;
        }
    }



    /**
     * Carries no state and declares no members.
     */
    public static class Placeholder {
    }

    public static class ListenerRequest extends AdSourceHolder {
        public AdLoader adInstance;

        /**
         * Stores the loader reference as given, alongside the source and the splash flag.
         */
        public ListenerRequest(AdsInfo.AdListBean.AdSourceBean adSourceBean, boolean isSplash, AdLoader adLoader) {
            super(adSourceBean, isSplash);
            adInstance = adLoader;
        }
    }
}
