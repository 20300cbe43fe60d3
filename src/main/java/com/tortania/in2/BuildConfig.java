package com.tortania.in2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tortania.in2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "publicApp";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.0.9";
  public static final boolean IN2_MOTOR = false;
  public static final boolean IN2_STAFF = false;
}
