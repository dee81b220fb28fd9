package cn.l11.selnorex.pedometer.activity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.hengbao.shaoxing.selnorex.pedometer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "selnorex";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "2.1";
}
