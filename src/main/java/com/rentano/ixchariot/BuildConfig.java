package com.rentano.ixchariot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rentano.ixchariot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "10.0.171";
  public static final int VERSION_CODE = 1000171;
}
