package cn.fenroren.okichat.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.aolinu.app";
    public static final String BUILD_TYPE = "release";
    public static final String OKI_BUILD_SOURCE_COMMIT = "56758acdb176ea03b4ebc7ebff240f6ee6bc6b5c";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 20261203;
    public static final String VERSION_NAME = "1.0.0";
}
