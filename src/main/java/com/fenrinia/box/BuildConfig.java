package com.fenrinia.box;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uni.UNI1C0FE4C";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20261121;
    public static final String VERSION_NAME = "9.1.8";
}
