package ro.talvarel.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ro.talvarel.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 991021;
  public static final String VERSION_NAME = "1.0.991021";
  public static final boolean DETOX_AUTOMATION_ENABLED = false;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
}
