/*
 * Holds the two screen classes in one place, so other code opens the splash or main screen through
 * these methods without naming the classes.
 */
package navigation;

import android.content.Context;
import android.content.Intent;

import com.melnovio.svpn.activity.TikMainActivity;
import com.melnovio.svpn.activity.TikSplashActivity;

/**
 * The app's launcher (splash) and main screens, and the intents that open them.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    public static Class<?> getSplashActivityClass() {
        return TikSplashActivity.class;
    }

    public static Class<?> getMainActivityClass() {
        return TikMainActivity.class;
    }

    public static Intent getMainIntent(Context context) {
        // A plain explicit intent with no flags; a caller that is not an activity has to add
        // FLAG_ACTIVITY_NEW_TASK itself.
        return new Intent(context, getMainActivityClass());
    }

    /**
     * Opens the app the way the launcher does, e.g. from the VPN notification.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, getSplashActivityClass());
        // The launcher's action and category sit alongside the explicit class, so the intent
        // matches the one the home screen sends.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }
}
