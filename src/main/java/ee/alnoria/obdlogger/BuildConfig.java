package ee.alnoria.obdlogger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "ee.alnoria.obdlogger";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 810;
  public static final String VERSION_NAME = "0.8.10";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
