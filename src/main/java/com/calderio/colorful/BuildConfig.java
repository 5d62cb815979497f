package com.calderio.colorful;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "wl.smartled.astronautLamp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "astronautLamp";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.1.1";
  // Fields from product flavor: astronautLamp
  public static final String CHANNEL = "astronautLamp";
}
