package com.brarorex.ricoh.ssdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brarorex.ricoh.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MF";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.2.14";
  public static final int PRODUCT_ID = 1711276062;
}
