/*
 * Builds client_ad reports through chained put calls, each returning this builder. loadStart and
 * show fill the ad source fields and set the action; the later steps set or change only their own
 * fields and rely on data left by earlier steps. startShowFail is the only step that starts again
 * from cleared data.
 */
package com.melnovio.report;

import com.melnovio.network.entity.ad.AdsInfo;

import java.util.Map;

/**
 * The life of one ad unit (store client_ad): load start, load and show results, failures.
 */
public class AdBuilder extends ReportBuilder<AdBuilder> {
    public AdBuilder() {
        super(TikReport.AD_STORE);
    }

    /**
     * Records one ad source: unit, type, network, priority and price (as text) and the layer code.
     */
    private AdBuilder source(AdsInfo.AdListBean.AdSourceBean source, String layerCode) {
        return put("unitId", source.getUnit_id())
                .put("adType", source.getAd_type())
                .put("source", source.getType())
                .put("priority", String.valueOf(source.getPriority()))
                .put("price", String.valueOf(source.getAd_price()))
                .put("layer", layerCode);
    }

    public AdBuilder loadStart(AdsInfo.AdListBean.AdSourceBean source, String layerCode) {
        return source(source, layerCode).put("action", "loadStart");
    }

    public AdBuilder show(AdsInfo.AdListBean.AdSourceBean source, String layerCode, String layerName) {
        return source(source, layerCode).put("layerName", layerName).put("action", "show");
    }

    public AdBuilder loadSuccess() {
        return put("action", "loadSuccess");
    }

    public AdBuilder showSuccess() {
        return put("action", "showSuccess");
    }

    public AdBuilder showFail() {
        return put("action", "showFail");
    }

    public AdBuilder mediaAdapter(String adapter) {
        return put("mediaAdapter", adapter);
    }

    /**
     * Sets the action to "fail" with the code and error text.
     */
    public AdBuilder fail(String code, String error) {
        return put("action", "fail").put("errorCode", code).put("error", error);
    }

    public AdBuilder fail(String code, String error, String key) {
        return fail(code, error).put("key", key);
    }

    /**
     * Adds every entry of the map and leaves the action as it was; a null map adds nothing.
     */
    public AdBuilder fail(Map<String, String> data) {
        if (data != null) {
            putDataAll(data);
        }
        return this;
    }

    /**
     * Example: error(null, "3", "timeout") puts errorCode=3 and error=timeout, with no exception
     * field; a non-null throwable adds its string form.
     */
    public AdBuilder error(Throwable throwable, String code, String message) {
        put("errorCode", code).put("error", message);
        return throwable == null ? this : put("exception", String.valueOf(throwable));
    }

    public AdBuilder startShowFail(String code, String reason) {
        // start() first clears any data from earlier steps, so this report carries only the store,
        // common fields, the showFail action and the error.
        return start().showFail().put("errorCode", code).put("error", reason);
    }
}
