/*
 * Skips every process but the main one, then posts AdManager.initAds to the main looper with the
 * VIP state and the ad network ids from string resources. Because the call is posted, init returns
 * before initAds runs, and the VIP state is read when the post runs, not when init is called.
 */
package setup;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.melnovio.common.ad.AdManager;
import com.melnovio.network.UserSession2;
import com.melnovio.svpn.R;

/**
 * The app's setup step. BaseApp runs it before NetworkSdk.init, so the ads are started from the
 * main looper, after the Application's onCreate has brought the network layer up: the ad networks
 * start and the ad config is requested. Only the main process shows ads.
 */
public class AppSetup {

    public static void init(Application app, boolean mainProcess) {
        if (!mainProcess) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> AdManager.getInstance().initAds(app,
                UserSession2.getInstance().isVip(),
                app.getString(R.string.pangle_app_id),
                app.getString(R.string.facebook_app_id),
                app.getString(R.string.topon_app_id),
                app.getString(R.string.topon_app_key)));
    }
}
