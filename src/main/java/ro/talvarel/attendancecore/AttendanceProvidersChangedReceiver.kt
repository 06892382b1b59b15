/*
 * Handles the location-providers-changed broadcast by asking AttendanceProviderController to
 * refresh its arming on a background thread, with an 8000 ms abuse cooldown, keeping the broadcast
 * open until that work ends.
 */
package ro.talvarel.attendancecore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import kotlin.concurrent.thread

class AttendanceProvidersChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != LocationManager.PROVIDERS_CHANGED_ACTION) return
        // goAsync keeps the broadcast pending after onReceive returns; the finally block must call
        // finish on every path, including failures, or the broadcast never completes.
        val pending = goAsync()
        val appContext = context.applicationContext
        thread(name = "attendance-providers-changed-receiver") {
            try {
                AttendanceProviderController.requestRefreshArming(
                    context = appContext,
                    reason = "providers_changed",
                    abuseCooldownMs = 8000L,
                )
            } catch (error: Throwable) {
                Log.e("AttendanceCore", "Providers-changed receiver failed", error)
                // Failures are logged and recorded as a lifecycle event, not rethrown; the class
                // name stands in when the message is null.
                AttendanceCoreRuntime.recordLifecycleEvent(
                    appContext,
                    "attendance_providers_changed_receiver_error",
                    mapOf("error" to (error.message ?: error.javaClass.simpleName)),
                )
            } finally {
                pending?.finish()
            }
        }
    }
}
