package com.dratelix.autoswipe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dratelix.autoswipe";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000101;
  public static final String VERSION_NAME = "1.0.1.1";
  public static final String GHPROXY = "";
  public static final boolean FDROID = false;
}
