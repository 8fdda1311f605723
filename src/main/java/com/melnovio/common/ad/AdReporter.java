/*
 * Default reporter. Each event builds a TikReport ad record keyed by the source's unit id. Load
 * start, load success and fail reports also write analytics keys through the loader.
 */
package com.melnovio.common.ad;

import com.melnovio.network.entity.ad.AdsInfo;
import com.melnovio.report.TikReport;

import java.util.Map;

public class AdReporter implements AdReportCallback {

    @Override
    public void reportFail(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String errorCode, String e, String key, Map<String, String> otherData) {
        // Logs the loader's load key with e appended. The key argument goes only to TikReport.
        loader.saveAdEvent(key, e);
        // String.valueOf turns a null e into the text null.
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .fail(errorCode, String.valueOf(e), key).fail(otherData)
                .build().send();
    }

    @Override
    public void reportShowSuccess(AdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode) {
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .showSuccess().mediaAdapter(layerCode)
                .build().send();
    }

    @Override
    public void reportException(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode, Throwable throwable) {
        // The error code is always 0, and the message is the exception's simple class name, then
        // @, then its message, e.g. IOException@timeout.
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .fail(String.valueOf(0), throwable.getClass().getSimpleName() + "@" + throwable.getMessage()).fail(null)
                .build().send();
    }

    @Override
    public void reportLoadSuccess(BaseAdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode) {
        adLoader.recordSuccessEvent();
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .loadSuccess().mediaAdapter(layerCode)
                .build().send();
    }

    @Override
    public void reportError(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerName, String errorCode, String message) {
        // Marks the record as a show failure, with the layer name as media adapter.
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .error(null, errorCode, message).mediaAdapter(layerName)
                .showFail()
                .build().send();
    }

    @Override
    public void reportLoadStart(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode) {
        loader.recordStartEvent();
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .start().loadStart(adSource, layerCode);
    }

    @Override
    public void reportShow(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode, String layerName) {
        TikReport.getInstance().getAdBuilder(adSource.getUnit_id())
                .start().show(adSource, layerCode, layerName);
    }

    /**
     * Empty, so manual-mode notices from loadAd have no effect unless another reporter is set.
     */
    @Override
    public void onDismiss(AdLoader loader) {

    }

    @Override
    public void onReset() {

    }

}
