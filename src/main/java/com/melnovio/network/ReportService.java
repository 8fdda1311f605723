/*
 * Declares the reporting and ad operations: uploading logs for a store, loading splash and regular
 * ad info, and reporting an event for an ad. Each one delivers its result asynchronously through a
 * ResponseObserver instead of a return value.
 */
package com.melnovio.network;

import com.melnovio.network.api.base.BaseResponse;
import com.melnovio.network.entity.ad.AdsInfo;
import com.melnovio.network.entity.report.LogsBean;
import com.melnovio.network.functions.ResponseObserver;

import java.util.Collection;

public interface ReportService {
    /**
     * Meta key (manifest meta-data, passed to NetworkSdk.init) naming the asset with the bundled ad
     * config.
     */
    String AD_CONFIG_META = "com.melnovio.network.AD_CONFIG";
    /**
     * Meta key naming the asset with the CA certificates the API client trusts.
     */
    String CA_CERT_META = "com.melnovio.network.CA_CERT";

    void uploadLogs(Collection<LogsBean> logs, String store, ResponseObserver<BaseResponse> observer);

    void loadSplashAds(ResponseObserver<AdsInfo> observer);

    void loadAds(ResponseObserver<AdsInfo> observer);

    void reportEvent(String adId, ResponseObserver<BaseResponse> observer);
}
