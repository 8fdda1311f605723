package navigation;

import android.content.Context;
import android.content.Intent;

/**
 * The app's launcher (splash) and main screens, and the intents that open them.
 */
public final class IntentFactory {
    private static final String SPLASH = "com.melnovio.svpn.activity.TikSplashActivity";
    private static final String MAIN = "com.melnovio.svpn.activity.TikMainActivity";

    private IntentFactory() {
    }

    public static Class<?> getSplashActivityClass() {
        return classFor(SPLASH);
    }

    public static Class<?> getMainActivityClass() {
        return classFor(MAIN);
    }

    public static Intent getMainIntent(Context context) {
        return new Intent(context, getMainActivityClass());
    }

    /**
     * Opens the app the way the launcher does, e.g. from the VPN notification.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent().setClassName(context, SPLASH);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
