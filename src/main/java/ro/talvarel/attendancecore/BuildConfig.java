package ro.talvarel.attendancecore;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "ro.talvarel.attendancecore";
    public static final String BUILD_TYPE = "release";
    public static final boolean ATTENDANCE_FORENSIC_EXPORT_ENABLED = false;
}
