package facebook;

import android.content.Context;

import com.facebook.ads.AudienceNetworkActivity;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;

/**
 * The app's wrapper over the Meta Audience Network ads: its start and its ad screen.
 */
public class FacebookAdUtil {

    public static void init(Context context) {
        LogUtils.i("facebook ads init");
    }

    public static boolean isAdActivity(Class<?> cls) {
        return AudienceNetworkActivity.class.equals(cls);
    }

    public static boolean isActivityShowing() {
        return ActivityStack.getInstance().containsActivity(AudienceNetworkActivity.class);
    }
}
