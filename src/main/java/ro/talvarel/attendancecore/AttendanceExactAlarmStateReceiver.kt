/*
 * Handles the exact-alarm permission broadcast by holding it open with goAsync and working on a
 * background thread. It records a diagnostic, then asks AttendanceProviderController to refresh
 * arming with an 8000 ms timeout. Any failure is logged and recorded as a lifecycle event, and the
 * pending result is finished in every case.
 */
package ro.talvarel.attendancecore

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import kotlin.concurrent.thread

/**
 * Re-arms attendance scheduling whenever the exact-alarm permission state
 * changes, so the arming picks the tier that matches the current grant.
 */
class AttendanceExactAlarmStateReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        // Other actions return before goAsync, so they leave no pending result that must be
        // finished.
        if (intent?.action != AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) return
        val pendingResult = goAsync()
        // The worker thread outlives onReceive, so it keeps only the application context.
        val appContext = context.applicationContext
        thread(name = "attendance-exact-alarm-state-receiver") {
            try {
                // Best-effort: re-arming below is what matters.
                try {
                    // Sits in its own try so a failed diagnostic write cannot stop the re-arming
                    // that follows.
                    AttendanceCoreRepository(appContext).recordDiagnostic(
                        eventName = "attendance_exact_alarm_state_changed",
                        message = "Exact-alarm permission state changed; re-arming so setAlarmClock takes over",
                        payload = emptyMap()
                    )
                } catch (_: Throwable) {
                    // Best-effort breadcrumb.
                }
                // The timeout value is passed as given; how it is enforced is up to the
                // controller.
                AttendanceProviderController.requestRefreshArming(
                    appContext,
                    reason = "exact_alarm_state_changed",
                    timeoutMs = 8000L
                )
            } catch (error: Throwable) {
                // Reached only when re-arming, or something outside the inner try, throws; the
                // event stores the message, or the simple class name when there is no message.
                Log.e("AttendanceCore", "Exact-alarm state receiver failed", error)
                AttendanceCoreRuntime.recordLifecycleEvent(
                    appContext,
                    eventName = "attendance_exact_alarm_state_receiver_error",
                    payload = mapOf("error" to (error.message ?: error::class.java.simpleName))
                )
            } finally {
                // Sits in finally so the async broadcast ends on both success and failure.
                pendingResult?.finish()
            }
        }
    }
}
