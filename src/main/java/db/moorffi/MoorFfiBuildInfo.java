/*
 * Fixed constants describing a release build of the moor_ffi library, with debug off and version 1
 * named 1.0.
 */
package db.moorffi;

/**
 * 包名基本信息类
 */
public final class MoorFfiBuildInfo {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "eu.simonbinder.moor_ffi";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

}
