// Stand-in for React Native's HeadlessJsTaskService (React Native is not available here). Starting
// the service hands the task's config to the JavaScript side, here whoever registered a handler for
// the task key; that side ends the task through the finish callback it is given.
package com.facebook.react

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class HeadlessJsTaskService : Service() {
  private val activeTasks = ConcurrentHashMap.newKeySet<Int>()

  override fun onBind(intent: Intent): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let { startTask(it) }
    return START_NOT_STICKY
  }

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  private fun startTask(config: HeadlessJsTaskConfig) {
    acquireWakeLockNow(this)
    val taskId = nextTaskId.incrementAndGet()
    activeTasks += taskId
    val handler = tasks[config.taskKey]
    if (handler == null) onHeadlessJsTaskFinish(taskId) else handler(config) { onHeadlessJsTaskFinish(taskId) }
  }

  open fun onHeadlessJsTaskFinish(taskId: Int) {
    if (activeTasks.remove(taskId) && activeTasks.isEmpty()) stopSelf()
  }

  override fun onDestroy() {
    super.onDestroy()
    wakeLock?.takeIf { it.isHeld }?.release()
  }

  companion object {
    private val nextTaskId = AtomicInteger()
    private var wakeLock: PowerManager.WakeLock? = null

    /** JavaScript task handlers by task key: the config, and the call that finishes the task. */
    val tasks = ConcurrentHashMap<String, (HeadlessJsTaskConfig, () -> Unit) -> Unit>()

    @JvmStatic
    @SuppressLint("WakelockTimeout")
    fun acquireWakeLockNow(context: Context) {
      synchronized(this) {
        val lock = wakeLock?.takeIf { it.isHeld } ?: (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
          .also { it.setReferenceCounted(false); wakeLock = it }
        lock.acquire()
      }
    }
  }
}
