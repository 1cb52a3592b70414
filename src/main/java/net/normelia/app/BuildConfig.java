package net.normelia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String  APPLICATION_ID = "net.normelia.app";
    public static final String  BUILD_TYPE = "release";
    public static final int     VERSION_CODE = 30;
    public static final String  VERSION_NAME = "1.3.4";
}
