package com.talrivex.xcodedevelopers;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.talrivex.xcodedevelopers";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = Boolean.parseBoolean("false");
   public static final String FLAVOR = "direct";
   public static final int VERSION_CODE = 73;
   public static final String VERSION_NAME = "1.67.1-direct";
}
