package com.melnovio.network;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.error.ErrorInfo;
import app.error.NetworkErrorChecker;
import app.executor.ThreadHelper;

import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.ErrorToast;
import com.melnovio.network.api.NetworkClient;
import com.melnovio.network.api.NetworkConstants;
import com.melnovio.network.api.host.DnsHostManager;
import com.melnovio.network.available.LineChecker;
import com.melnovio.utils.DeviceNameHelper;

/**
 * Static setup for the network layer. It keeps the bundle passed to init for getMetaString.
 */
public class NetworkSdk {

    private static volatile Bundle bundle;

    /**
     * Flavor, language and the error consumer are set in every process. The client, DNS hosts,
     * lifecycle callbacks and the line checker are set up only in the main process. Host entries
     * for product IP URLs are added before the client is created, and hosts are reloaded after.
     */
    public static void init(Application application, boolean mainProcess, Bundle bundle) {
        NetworkSdk.bundle = bundle;
        NetworkConstants.setFlavorAndLanguage(AppFlavor.SVPN, Language.EN);
        ErrorInfo.DefaultErrorConsumer.setConsumer(NetworkSdk::handleRxError);
        if (mainProcess) {
            ApiUrls.init(application);
            for (String productUrl : ApiUrls.productUrls) {
                DnsHostManager.INSTANCE.addAppHost(ApiUrls.getIpUrl(productUrl));
            }
            NetworkClient.getInstance(application);
            DnsHostManager.INSTANCE.reloadHosts();
            AppConfig.getInstance().registerLifecycleCallbacks(application);
            LineChecker.getInstance();
            ThreadHelper.execute(() -> initInBackground(application));
        }
    }

    public static String getMetaString(String key) {
        // Null when no bundle was given or the key is absent, otherwise the value's toString().
        return bundle == null ? null : bundle.get(key) == null ? null : bundle.get(key).toString();
    }

    private static class AppFlavor {
        public static final String TRANSOCKS = "transocks";
        public static final String TRANSOCKS_PRO = "transocks_pro";
        public static final String LOONGVPN = "loongvpn";
        public static final String TRAVELVPN = "travelvpn";
        public static final String TRANSOCKS_MIX = "transocks_mix";
        public static final String COLORVPN = "colorvpn";
        public static final String SVPN_BETA = "svpn-beta";
        public static final String SVPN = "svpn";
    }

    private static class Language {

        public static final String EN = "en";
        public static final String CN = "cn";
    }

    /**
     * Only errors accepted by shouldRetry show a toast. All others are dropped silently.
     */
    private static void handleRxError(Throwable throwable) throws Exception {
        if (NetworkErrorChecker.shouldRetry(throwable)) {
            ErrorToast.show(throwable.getMessage());
        }
    }


    private static void initInBackground(Application application) {
        DeviceNameHelper.getInstance().requestDeviceInfo(application);
    }


    /**
     * refreshRegions is started right away and does not wait for the user refresh triggered by
     * loginOrRefresh().
     */
    public static void initSession(Context context) {
        UserSession2.getInstance().loginOrRefresh();
        LineManager.getInstance().refreshRegions();
        AppConfig.getInstance().prepareData();
    }

}
