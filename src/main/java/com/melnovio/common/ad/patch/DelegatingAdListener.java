/*
 * Extends AdReporter so each load report still runs the base reporting first and is then forwarded
 * to an optional AdEventListener. Fail, exception, success and start reports each map to one
 * listener callback. The listener field is read into a local before the null check, so a
 * setListener call landing between the check and the call cannot cause a null dereference. A null
 * listener leaves only the base reporting in effect.
 */
package com.melnovio.common.ad.patch;

import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.AdReporter;
import com.melnovio.common.ad.BaseAdLoader;
import com.melnovio.network.entity.ad.AdsInfo;

import java.util.Map;

public class DelegatingAdListener extends AdReporter {

    /**
     * Nullable and replaceable at any time through setListener; null turns forwarding off.
     */
    private AdEventListener listener;

    public DelegatingAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void reportFail(BaseAdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSrc, String eCode, String eMsg, String key, Map<String, String> logParam) {
        super.reportFail(adLoader, adSrc, eCode, eMsg, key, logParam);
        AdEventListener listener = this.listener;
        if (listener != null) {
            // Only the code, message and key reach the listener; adSrc and logParam stay with the
            // base reporter.
            listener.onLoadFail(adLoader, eCode, eMsg, key);
        }
    }

    @Override
    public void reportException(BaseAdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSrc, String layerCode, Throwable e) {
        super.reportException(adLoader, adSrc, layerCode, e);
        AdEventListener listener = this.listener;
        if (listener != null) {
            // Forwarded after the base reporter has handled the exception.
            listener.onLoadException(adLoader, e);
        }
    }

    @Override
    public void reportLoadSuccess(BaseAdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSrc, String layer) {
        super.reportLoadSuccess(adLoader, adSrc, layer);
        AdEventListener listener = this.listener;
        if (listener != null) {
            listener.onLoadSuccess(adLoader);
        }
    }

    @Override
    public void reportLoadStart(BaseAdLoader adLoader, AdsInfo.AdListBean.AdSourceBean adSrc, String place) {
        super.reportLoadStart(adLoader, adSrc, place);
        AdEventListener listener = this.listener;
        if (listener != null) {
            listener.onLoadStart(adLoader);
        }
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    // 定义一个回调接口
    public interface AdEventListener {

        void onLoadSuccess(AdLoader adLoader);

        void onLoadStart(AdLoader adLoader);

        void onLoadFail(AdLoader adLoader, String eCode, String eMsg, String key);

        void onLoadException(AdLoader adLoader, Throwable e);
    }
}
