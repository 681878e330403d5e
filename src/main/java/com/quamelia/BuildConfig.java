package com.quamelia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String SENDER_ID = "YOUR_SENDER_ID";
  public static final String APPLICATION_ID = "com.quamelia.mpoa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mpoa";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CLIENT = "mpoa";
  public static final String DEFAULT_CHANNEL_ID = "Primary channel";
}
