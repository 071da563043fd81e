package com.example.beatmonkey.crystal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.beatmonkey.crystal";
  public static final String BUILD_TYPE = "release";
  public static final String APP_DISPLAY_NAME = "BeatMonkey";
  // Root URL used when building shared-set links.
  public static final String SHARE_ORIGIN = "https://share.example";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.0.117";
  public static final boolean OTA_UPDATES_ENABLED = true;
  public static final boolean IS_PERSONAL_BETA = false;
}
