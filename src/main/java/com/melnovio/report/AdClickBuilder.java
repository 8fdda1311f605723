/*
 * Builds client_ad_user_exp reports with the click count and ad id.
 */
package com.melnovio.report;

/**
 * The user reached the daily ad click limit (store client_ad_user_exp).
 */
public class AdClickBuilder extends ReportBuilder<AdClickBuilder> {
    public AdClickBuilder() {
        super(TikReport.AD_USER_EXP_STORE);
    }

    public AdClickBuilder clickTimes(int times) {
        // The count is sent as text: 5 becomes "5".
        return put("clickTimes", String.valueOf(times));
    }

    public AdClickBuilder setAdId(String adId) {
        return put("adId", adId);
    }
}
