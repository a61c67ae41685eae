package melvarel.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "melvarel.com";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "37363741304130";
  public static final String OAK = "YOUR_APP_KEY";
  public static final int VERSION_CODE = 369;
  public static final String VERSION_NAME = "3.6.9";
}
