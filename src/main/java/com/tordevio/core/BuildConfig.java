package com.tordevio.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tordevio.core";
  public static final String BUILD_TYPE = "release";
  public static final boolean LOG_ENABLED = true;
  public static final boolean TEST_MODE = false;
}
