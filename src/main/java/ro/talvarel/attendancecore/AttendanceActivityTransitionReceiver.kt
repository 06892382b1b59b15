/*
 * Handles activity transition broadcasts on a separate thread kept alive by goAsync. It first
 * records an invoked lifecycle event, then passes the intent to AttendanceProviderController.
 */
package ro.talvarel.attendancecore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

class AttendanceActivityTransitionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val pendingResult = goAsync()
    thread(name = "attendance-activity-receiver", isDaemon = false) {
      try {
        val appCtx = context.applicationContext
        AttendanceCoreRuntime.recordLifecycleEvent(
          appCtx,
          "attendance_activity_receiver_invoked",
          mapOf("action" to intent?.action)
        )
        AttendanceProviderController.handleActivityTransitionIntent(appCtx, intent)
      } catch (t: Throwable) {
        Log.e("AttendanceCore", "Activity transition receiver failed", t)
        // A failure in either step is logged and recorded as an error event, with the message or,
        // when there is none, the simple class name.
        AttendanceCoreRuntime.recordLifecycleEvent(
          context.applicationContext,
          "attendance_activity_receiver_error",
          mapOf(
            "action" to intent?.action,
            "error" to (t.message ?: t.javaClass.simpleName),
            "errorClass" to t.javaClass.name
          )
        )
      } finally {
        // finish runs in every case, so the pending broadcast is always released.
        pendingResult?.finish()
      }
    }
  }
}
