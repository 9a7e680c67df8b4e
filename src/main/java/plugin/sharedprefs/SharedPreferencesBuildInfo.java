/*
 * Release build constants for the shared_preferences plugin library, with debug off and a version
 * code of -1.
 */
package plugin.sharedprefs;

public final class SharedPreferencesBuildInfo {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "io.flutter.plugins.sharedpreferences";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
