package com.daltelix.lingxi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltelix.lingxi";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.9.0";
  public static final int VERSION_CODE = 34;
}
