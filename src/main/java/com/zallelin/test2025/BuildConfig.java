package com.zallelin.test2025;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.quavinor.v8";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 148;
    public static final String VERSION_NAME = "7.6";
}
