package ro.talvarel.attendancecore;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int attendance_core_notification = 2131230852;

        private drawable() {
        }
    }
}
