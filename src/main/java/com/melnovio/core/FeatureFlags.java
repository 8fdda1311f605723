package com.melnovio.core;

/**
 * Fixed feature flags
 */
public class FeatureFlags {

    /**
     * Check if this is a test build
     * @return always false
     */
    public static boolean isTestBuild() {
        // Constant result, independent of BuildInfo.TEST_MODE even though both are false.
        return false;
    }

    /**
     * Check if premium features are enabled
     * @return always true
     */
    public static boolean isPremiumEnabled() {
        return true;
    }

    /**
     * Check if auto-connect on boot is enabled
     * @return always true
     */
    public static boolean isAutoConnectEnabled() {
        return true;
    }
}
