/*
 * Receiver for loader lifecycle reports: load start and success, failure, exception, show, show
 * success and show error, each given the loader and its source config. ExpiringAdLoader routes its
 * reports here through its manager, and AdLoadManager calls onDismiss and onReset only from
 * manual-mode loadAd.
 */
package com.melnovio.common.ad;

import com.melnovio.network.entity.ad.AdsInfo;

import java.util.Map;

public interface AdReportCallback {

    void reportFail(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource,
                    String cat, String e, String key, Map<String,String> otherData);

    void reportShowSuccess(AdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode);

    void reportException(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode, Throwable e);

    void reportLoadSuccess(BaseAdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSource, String layer);

    void reportLoadStart(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode);

    void reportShow(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerCode, String layerName);

    void reportError(BaseAdLoader loader, AdsInfo.AdListBean.AdSourceBean adSource, String layerName, String errorCode, String message);

    void onDismiss(AdLoader loader);

    void onReset();

}
