/*
 * Ad configuration response: a list of placements, each naming a place string and the ad sources
 * for it. Each source carries a unit id, source type, ad type, priority, price and optional native
 * layout flags. compareTo orders sources by descending priority, so after sorting the
 * highest-priority source comes first. The string constants hold ad type and place names.
 */
package com.melnovio.network.entity.ad;

import com.google.gson.annotations.SerializedName;
import com.melnovio.network.api.base.BaseResponse;

import java.util.List;

import model.Copyable;

public class AdsInfo extends BaseResponse {
    public static final String AD_TYPE_COMMON_NATIVE = "native";
    public static final String AD_TYPE_COMMON_INTERSTITIAL = "interstitial";
    public static final String AD_TYPE_COMMON_REWARDED_INTER = "reward_Interstitial";
    public static final String AD_TYPE_COMMON_REWARDED_VIDEO = "reward_video";
    public static final String AD_TYPE_COMMON_OPEN = "open";
    public static final String PLACE_MAIN = "main";
    /**
     * PLACE_FREE_REWARDED_VIDEO and PLACE_HOME_REWARDED hold the same string, so comparing against
     * either gives the same result.
     */
    public static final String PLACE_FREE_REWARDED_VIDEO = "reward_ads_main";

    public static final String PLACE_HOME_REWARDED = "reward_ads_main";
    public static final String PLACE_FREE_REWARDED_INTERSTITIAL = "reward_Interstitial_main";

    public static final String PLACE_HOME_BANNER = "home_banner";
    public static final String PLACE_SPLASH = "splash";

    public static final String PLACE_BACK_HOME = "back_home";

    public static final String PLACE_CONNECT_RESULT = "connect_result";

    /**
     * Private, but Gson fills it by reflection under the key "ad_list", taken from the field name,
     * so renaming the field changes the JSON key. It stays null when the response omits it.
     */
    private List<AdListBean> ad_list;

    public List<AdListBean> getAd_list() {
        return ad_list;
    }

    public void setAd_list(List<AdListBean> ad_list) {
        this.ad_list = ad_list;
    }

    /**
     * One placement: ad_place names the place and ad_source lists candidate sources. ad_source is
     * null when the JSON omits the key, so callers that loop over it must check for null.
     */
    public static class AdListBean implements Copyable {
        private String ad_place;
        private List<AdSourceBean> ad_source;

        public String getAd_place() {
            return ad_place;
        }

        public void setAd_place(String ad_place) {
            this.ad_place = ad_place;
        }

        public List<AdSourceBean> getAd_source() {
            return ad_source;
        }

        public void setAd_source(List<AdSourceBean> ad_source) {
            this.ad_source = ad_source;
        }

        /**
         * The ordering uses priority alone; price, type and unit id play no part in it. Two
         * sources that compare as 0 are not equal under equals, which is left as object identity.
         */
        public static class AdSourceBean implements Comparable<AdSourceBean>, Copyable {

            private int priority;
            private String unit_id;
            private String type;
            private String ad_type;
            private AdConfig ad_config;

            /**
             * Stays 0 when the JSON omits it, because Gson builds the object through the implicit
             * no-arg constructor, and that constructor runs this initializer.
             */
            @SerializedName("ad_price")
            private long ad_price = 0;

            /**
             * Orders by descending priority, so sorting puts the highest priority first, e.g.
             * priorities 1, 5, 3 sort as 5, 3, 1; equal priorities compare as 0 and keep their
             * order. A null argument returns -1, which places this source before it.
             */
            @Override
            public int compareTo(AdSourceBean o) {
                if (o != null) {
                    return Integer.compare(o.priority, priority);
                }
                return -1;
            }

            public long getAd_price() {
                return ad_price;
            }

            /**
             * adType and sourceType return the same fields as getAd_type and getType.
             */
            public String adType() {
                return this.getAd_type();
            }

            public String sourceType() {
                return this.getType();
            }

            public String getAd_type() {
                return ad_type;
            }

            public void setAd_type(String ad_type) {
                this.ad_type = ad_type;
            }

            public int getPriority() {
                return priority;
            }

            public void setPriority(int priority) {
                this.priority = priority;
            }

            public String getUnit_id() {
                return unit_id;
            }

            public void setUnit_id(String unit_id) {
                this.unit_id = unit_id;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public AdConfig getAd_config() {
                return ad_config;
            }

            public void setAd_config(AdConfig ad_config) {
                this.ad_config = ad_config;
            }

            /**
             * Leaves out ad_price and ad_config.
             */
            @Override
            public String toString() {
                return "AdSourceBean{" +
                        "priority=" + priority +
                        ", unit_id='" + unit_id + '\'' +
                        ", type='" + type + '\'' +
                        ", ad_type='" + ad_type + '\'' +
                        '}';
            }

            /**
             * Flags that turn on parts of a native ad layout, plus an integer native_type. Each
             * boolean defaults to false and native_type to 0 when missing from the JSON.
             */
            public static class AdConfig implements Copyable {
                private boolean is_title_enable;
                private boolean is_content_enable;
                private boolean is_logo_enable;
                private boolean is_callto_enable;
                private boolean is_media_enable;
                private int native_type;

                public boolean isIs_title_enable() {
                    return is_title_enable;
                }

                public void setIs_title_enable(boolean is_title_enable) {
                    this.is_title_enable = is_title_enable;
                }

                public boolean isIs_content_enable() {
                    return is_content_enable;
                }

                public void setIs_content_enable(boolean is_content_enable) {
                    this.is_content_enable = is_content_enable;
                }

                public boolean isIs_logo_enable() {
                    return is_logo_enable;
                }

                public void setIs_logo_enable(boolean is_logo_enable) {
                    this.is_logo_enable = is_logo_enable;
                }

                public boolean isIs_callto_enable() {
                    return is_callto_enable;
                }

                public void setIs_callto_enable(boolean is_callto_enable) {
                    this.is_callto_enable = is_callto_enable;
                }

                public boolean isIs_media_enable() {
                    return is_media_enable;
                }

                public void setIs_media_enable(boolean is_media_enable) {
                    this.is_media_enable = is_media_enable;
                }

                public int getNative_type() {
                    return native_type;
                }

                public void setNative_type(int native_type) {
                    this.native_type = native_type;
                }
            }
        }
    }
}
