package com.cyreno.TriPeaksFree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyreno.TriPeaksFree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3774;
  public static final String VERSION_NAME = "3.0.6.3774";
}
