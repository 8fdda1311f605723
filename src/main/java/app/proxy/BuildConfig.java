package app.proxy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnovio.vpn";
  public static final String BUILD_TYPE = "release";
  public static final boolean RELEASE_BUILD = true;
  public static final boolean IS_PLAYSTORE = false;
}
