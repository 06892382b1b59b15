/*
 * Handles activity result broadcasts by passing the intent to AttendanceProviderController on a
 * separate thread. goAsync keeps the broadcast open until that work ends, and any failure is
 * logged before the broadcast is finished.
 */
package ro.talvarel.attendancecore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

class AttendanceActivityResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val pendingResult = goAsync()
    thread(name = "attendance-activity-result-receiver", isDaemon = false) {
      try {
        AttendanceProviderController.handleActivityResultIntent(context.applicationContext, intent)
      } catch (t: Throwable) {
        Log.e("AttendanceCore", "Activity result receiver failed (swallowed)", t)
      } finally {
        pendingResult?.finish()
      }
    }
  }
}
