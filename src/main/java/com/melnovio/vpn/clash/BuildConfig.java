package com.melnovio.vpn.clash;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnovio.vpn.clash";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_DEFAULT = true;
  public static final boolean ENABLE_FALLBACK = false;
}
