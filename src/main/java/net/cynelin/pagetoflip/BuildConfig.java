package net.cynelin.pagetoflip;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.cynelin.pagetoflip.commag";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "commag";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "4.2.4";
}
