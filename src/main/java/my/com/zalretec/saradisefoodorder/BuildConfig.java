package my.com.zalretec.saradisefoodorder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "my.com.zalretec.saradisefoodorder";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "4.2.0";
}
