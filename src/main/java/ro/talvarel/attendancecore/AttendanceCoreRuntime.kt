/*
 * Stores a named lifecycle event and its payload as a diagnostic entry, stamped with the current
 * wall-clock time, in the writable database from AttendanceCoreDatabaseHelper.
 */
package ro.talvarel.attendancecore

import android.content.Context

object AttendanceCoreRuntime {
    fun recordLifecycleEvent(context: Context, eventName: String, payload: Map<String, Any?> = emptyMap()) {
        val appContext = context.applicationContext
        val repository = AttendanceCoreRepository(appContext)
        val db = AttendanceCoreDatabaseHelper.getInstance(appContext).writableDatabase
        repository.appendDiagnostic(db, eventName, "Attendance Core lifecycle event", payload, System.currentTimeMillis())
    }
}
