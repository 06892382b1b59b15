/*
 * Receives geofence broadcasts, keeps each one open with goAsync, and handles it on a worker
 * thread. It first records an invocation event, then passes the intent, which may be null, to
 * AttendanceProviderController.handleGeofenceIntent. Any throwable is logged and recorded with the
 * action, message and class name, and finish runs in every case.
 */
package ro.talvarel.attendancecore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import kotlin.concurrent.thread

class AttendanceGeofenceReceiver : BroadcastReceiver() {
    // Geofence transitions are handled off the main thread.
    override fun onReceive(
        context: Context,
        intent: Intent?
    ) {
        // No action filter here, so every intent this receiver gets is passed on.
        val pendingResult = goAsync()
        thread(name = "attendance-geofence-receiver") {
            try {
                // Recorded before handling, so the invocation is logged even if handling throws.
                AttendanceCoreRuntime.recordLifecycleEvent(
                    context.applicationContext,
                    eventName = "attendance_geofence_receiver_invoked",
                    payload = mapOf("action" to intent?.action)
                )
                AttendanceProviderController.handleGeofenceIntent(
                    context.applicationContext,
                    intent
                )
            } catch (error: Throwable) {
                Log.e("AttendanceCore", "Geofence receiver failed", error)
                // The error payload repeats the action so a failure can be matched with the
                // invocation event above it.
                AttendanceCoreRuntime.recordLifecycleEvent(
                    context.applicationContext,
                    eventName = "attendance_geofence_receiver_error",
                    payload = mapOf(
                        "action" to intent?.action,
                        "error" to (error.message ?: error::class.java.simpleName),
                        "errorClass" to error::class.java.name
                    )
                )
            } finally {
                // Sits in finally so the broadcast is released even after an error.
                pendingResult?.finish()
            }
        }
    }
}
