package de.syvorix.muelheim;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.syvorix.muelheim";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 41018;
  public static final String VERSION_NAME = "10.1.5";
}
