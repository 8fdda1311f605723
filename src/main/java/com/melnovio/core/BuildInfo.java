package com.melnovio.core;

/**
 * Application BuildInfo
 */
public final class BuildInfo {

    // Application ID and build type
    public static final String APPLICATION_ID = "com.melnovio.core";
    public static final String BUILD_TYPE = "release";

    // Debug and Logging
    public static final boolean DEBUG = false;
    /**
     * Logging stays on although DEBUG is false; the two flags are independent.
     */
    public static final boolean LOGGING_ENABLED = true;

    // Test Mode Configuration
    public static final boolean TEST_MODE = false;
}
