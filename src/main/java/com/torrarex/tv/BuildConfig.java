package com.torrarex.tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.torrarex.tv.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "production";
  public static final String VERSION_NAME = "0.2.1-debug";
  public static final int VERSION_CODE = 7;
  public static final boolean IS_DEMO = false;
  public static final boolean TV_API_ENABLED = true;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
