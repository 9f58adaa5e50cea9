package com.fenrevel.flipvideomaker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenrevel.flipvideomaker";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2007;
  public static final String VERSION_NAME = "1.24";
}
