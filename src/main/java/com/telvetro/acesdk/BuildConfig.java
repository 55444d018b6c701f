package com.telvetro.acesdk;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.telvetro.acesdk";
  public static final String BUILD_TYPE = "debug";
}
