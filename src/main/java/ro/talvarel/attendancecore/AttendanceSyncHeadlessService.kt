/*
 * Runs a React Native headless JS task as a foreground data-sync service. Its start intent carries
 * a workId and a reason in its extras. onStartCommand stores the workId and puts the service in
 * the foreground, then hands off to the base class, which calls getTaskConfig to turn the extras
 * into task data. A failure to start, a failed extras conversion and the system's foreground
 * timeout each complete the pending workId in AttendanceSyncCompletionRegistry as "retry", record
 * a lifecycle event and stop the service. The flag set by getTaskConfig makes onDestroy skip the
 * base-class teardown.
 */
package ro.talvarel.attendancecore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class AttendanceSyncHeadlessService : HeadlessJsTaskService() {
  /**
   * Set from the start intent and cleared when the task finishes or times out. The start-failure
   * and timeout paths read it to know which work to complete.
   */
  @Volatile private var activeWorkId: String? = null
  /**
   * Set only when converting the intent extras fails. onDestroy then removes the notification and
   * does not run the base-class destroy.
   */
  @Volatile private var taskConfigUnavailable: Boolean = false

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    activeWorkId = intent?.getStringExtra("workId")
    try {
      // The foreground call comes before super.onStartCommand, where the base class starts the JS
      // task. The dataSync type is what makes the system deliver onTimeout below.
      ServiceCompat.startForeground(
          this,
          NOTIFICATION_ID,
          buildForegroundNotification(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      return super.onStartCommand(intent, flags, startId)
    } catch (error: Throwable) {
      val workId = activeWorkId
      val errorMessage = error.message ?: error.javaClass.simpleName
      Log.e(TAG, "Unable to start headless sync service", error)
      // A missing or blank workId skips the registry completion, but the lifecycle event is still
      // recorded with a null workId.
      if (!workId.isNullOrBlank()) {
        AttendanceSyncCompletionRegistry.complete(workId, "retry", errorMessage)
      }
      recordLifecycleEventSafely(
          "attendance_sync_headless_service_unavailable",
          mapOf(
              "workId" to workId,
              "error" to errorMessage,
              "errorClass" to error.javaClass.name,
          ),
      )
      stopForeground(true)
      stopSelf(startId)
      // START_NOT_STICKY keeps the system from recreating the service after it stops itself here.
      return START_NOT_STICKY
    }
  }

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // With no intent or no extras, an empty bundle is used, so workId reads as null and reason
    // falls back to "unknown".
    val bundle = intent?.extras ?: Bundle()
    val data: WritableMap
    try {
      data = Arguments.fromBundle(bundle)
    } catch (error: Throwable) {
      val workId = bundle.getString("workId")
      val errorMessage = error.message ?: error.javaClass.simpleName
      Log.e(TAG, "Unable to build headless sync task config", error)
      taskConfigUnavailable = true
      recordLifecycleEventSafely(
          "attendance_sync_headless_config_unavailable",
          mapOf(
              "workId" to workId,
              "reason" to (bundle.getString("reason") ?: "unknown"),
              "error" to errorMessage,
              "errorClass" to error.javaClass.name,
          ),
      )
      if (!workId.isNullOrBlank()) {
        AttendanceSyncCompletionRegistry.complete(workId, "retry", errorMessage)
      }
      stopForeground(true)
      stopSelf()
      return null
    }
    // The task gets a 120000 ms (two-minute) timeout, and true lets it run while the app is in the
    // foreground.
    return HeadlessJsTaskConfig(TASK_NAME, data, 120_000L, true)
  }

  /**
   * Clearing activeWorkId here means a later onTimeout cannot complete the same work a second
   * time.
   */
  override fun onHeadlessJsTaskFinish(taskId: Int) {
    super.onHeadlessJsTaskFinish(taskId)
    activeWorkId = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  /**
   * Called when the dataSync foreground time limit runs out. The work is completed as "retry" with
   * a fixed timeout message rather than an exception text.
   */
  override fun onTimeout(startId: Int, fgsType: Int) {
    val workId = activeWorkId
    Log.w(TAG, "Foreground dataSync timeout workId=$workId fgsType=$fgsType")
    recordLifecycleEventSafely(
        "attendance_sync_headless_service_timeout",
        mapOf(
            "workId" to workId,
            "startId" to startId,
            "fgsType" to fgsType,
            "error" to "data_sync_foreground_service_timeout",
        ),
    )
    if (!workId.isNullOrBlank()) {
      AttendanceSyncCompletionRegistry.complete(
          workId,
          "retry",
          "data_sync_foreground_service_timeout",
      )
    }
    activeWorkId = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf(startId)
  }

  override fun onDestroy() {
    // After getTaskConfig has returned null, only the foreground notification is removed and the
    // base-class teardown is not run.
    if (taskConfigUnavailable) {
      stopForeground(true)
      return
    }
    // Errors from the base-class teardown are logged and recorded instead of being thrown out of
    // onDestroy.
    try {
      super.onDestroy()
    } catch (error: Throwable) {
      Log.e(TAG, "Unable to destroy headless sync service cleanly", error)
      recordLifecycleEventSafely(
          "attendance_sync_headless_destroy_unavailable",
          mapOf(
              "error" to (error.message ?: error.javaClass.simpleName),
              "errorClass" to error.javaClass.name,
          ),
      )
    }
  }

  private fun recordLifecycleEventSafely(eventType: String, payload: Map<String, Any?>) {
    try {
      AttendanceCoreRuntime.recordLifecycleEvent(applicationContext, eventType, payload)
    } catch (_: Throwable) {
      // Lifecycle diagnostics must never mask the primary service failure.
    }
  }

  private fun buildForegroundNotification(): Notification {
    ensureNotificationChannel()
    return NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(AttendanceDisplayCopy.text(this, "Pontaj automat", "Automatic attendance"))
        .setContentText(
            AttendanceDisplayCopy.text(
                this,
                "Se trimite pontajul tău",
                "Sending your attendance",
            ),
        )
        .setSmallIcon(notificationSmallIcon())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build()
  }

  /**
   * applicationInfo.icon is 0 when the app declares no icon, and then the bundled drawable is
   * used.
   */
  private fun notificationSmallIcon(): Int =
      if (applicationInfo.icon != 0) applicationInfo.icon else R.drawable.attendance_core_notification

  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
    // Removes the channel with id attendance_core_sync, so only the CHANNEL_ID channel is left for
    // this notification.
    manager.deleteNotificationChannel("attendance_core_sync")
    val channel =
        NotificationChannel(
            CHANNEL_ID,
            AttendanceDisplayCopy.text(this, "Trimitere pontaj", "Attendance sync"),
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
          description =
              AttendanceDisplayCopy.text(
                  this@AttendanceSyncHeadlessService,
                  "Trimite pontajul în fundal când ai internet",
                  "Sends attendance in the background when you have internet",
              )
        }
    manager.createNotificationChannel(channel)
  }

  companion object {
    /**
     * Name given to HeadlessJsTaskConfig; it selects the JS task the headless runtime starts.
     */
    const val TASK_NAME = "AttendanceCoreSyncTask"
    private const val TAG = "AttendanceSyncHeadless"
    private const val NOTIFICATION_ID = 42051
    private const val CHANNEL_ID = "attendance_core_sync_quiet"
  }
}
