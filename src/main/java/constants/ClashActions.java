/*
 * Builds the action from the package name that ClashAppInfo reports at run time, so the string
 * follows the app's package.
 */
package constants;

import com.github.kr328.clash.common.util.ClashAppInfo;

/**
 * Intent actions of the app's screens that the Clash service module opens.
 */
public final class ClashActions {
    private ClashActions() {
    }

    public static String mainActivity() {
        return ClashAppInfo.getPackageName() + ".action.MAIN_ACTIVITY";
    }
}
