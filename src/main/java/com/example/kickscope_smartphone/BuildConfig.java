package com.example.kickscope_smartphone;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "de.kickscope.app";
    public static final String VERSION_NAME = "3.0";
    public static final int VERSION_CODE = 3;
}
