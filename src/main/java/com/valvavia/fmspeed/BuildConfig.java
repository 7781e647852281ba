package com.valvavia.fmspeed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvavia.fmspeed";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "portal_2050";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.2.1.2";
}
