package com.melnovio.vpn.ss;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnovio.vpn.ss";
  public static final String BUILD_TYPE = "release";
  public static final boolean FLAG_ONE = true;
  public static final boolean FLAG_TWO = false;
  public static final boolean FLAG_THREE = true;
}
