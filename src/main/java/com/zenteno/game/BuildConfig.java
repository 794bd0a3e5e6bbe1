package com.zenteno.game;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uni.UNI1C0FE4C";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 20250520;

  public static final String VERSION_NAME = "2.0.8";
}
