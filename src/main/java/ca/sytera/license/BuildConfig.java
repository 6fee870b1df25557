package ca.sytera.license;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "ca.sytera.license";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.01";
    // Fields from default config.
    public static final String mycode = "removed";
    public static final String mycode2 = "arkusz";
    public static final String mycode3 = "multimedia5";
}
