package us.brarerix.barguys;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "us.brarerix.barguys";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 992;
  public static final String VERSION_NAME = "992.0";
}
