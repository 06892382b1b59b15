/*
 * Handles decision-deadline alarm broadcasts by passing the intent to
 * AttendanceProviderController.handleAlarm on a separate thread, with goAsync holding the
 * broadcast open until finish.
 */
package ro.talvarel.attendancecore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

class AttendanceAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val pendingResult = goAsync()
    thread(name = "attendance-alarm-receiver", isDaemon = false) {
      try {
        AttendanceProviderController.handleAlarm(context.applicationContext, intent)
      } catch (t: Throwable) {
        Log.e("AttendanceCore", "Decision-deadline alarm receiver failed", t)
        // Failures are logged and recorded as an error lifecycle event carrying the intent action,
        // the message and the exception class.
        AttendanceCoreRuntime.recordLifecycleEvent(
          context.applicationContext,
          "attendance_decision_deadline_alarm_error",
          mapOf(
            "action" to intent?.action,
            "error" to (t.message ?: t.javaClass.simpleName),
            "errorClass" to t.javaClass.name
          )
        )
      } finally {
        pendingResult?.finish()
      }
    }
  }
}
