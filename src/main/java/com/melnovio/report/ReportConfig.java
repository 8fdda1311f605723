/*
 * Fixed build settings for the reporting package: release build, debug off, reporting enabled,
 * feature flag off.
 */
package com.melnovio.report;

public final class ReportConfig {
    public static final boolean IS_DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String PACKAGE_NAME = "com.melnovio.report";
    public static final boolean IS_ENABLED = true;
    public static final boolean FEATURE_FLAG = false;
}
