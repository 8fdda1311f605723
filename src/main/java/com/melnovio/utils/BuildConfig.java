package com.melnovio.utils;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.melnovio.utils";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLED = true;
  public static final boolean DISABLED = false;
}
