/*
 * Static helpers around the Audience Network SDK: its start-up, and two checks on its ad screen,
 * one by class for a given screen and one by presence in ActivityStack.
 */
package facebook;

import android.content.Context;

import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.AudienceNetworkAds;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;

/**
 * The app's wrapper over the Meta Audience Network ads: its start and its ad screen.
 */
public class FacebookAdUtil {

    /**
     * Any Throwable from the SDK start is logged and swallowed, so the app keeps running without
     * the network.
     */
    public static void init(Context context) {
        try {
            AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(result -> LogUtils.i("facebook ads init => " + result.getMessage()))
                    .initialize();
        } catch (Throwable e) {
            LogUtils.w("init facebook error => " + e);
        }
    }

    public static boolean isAdActivity(Class<?> cls) {
        // An exact class match: a subclass of AudienceNetworkActivity does not count.
        return AudienceNetworkActivity.class.equals(cls);
    }

    public static boolean isActivityShowing() {
        return ActivityStack.getInstance().containsActivity(AudienceNetworkActivity.class);
    }
}
