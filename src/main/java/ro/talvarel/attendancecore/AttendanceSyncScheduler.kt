/*
 * Schedules AttendanceSyncWorker through WorkManager, either as one unique periodic job or as an
 * immediate one-time job on one of two lanes. A reason that starts with "native_authority_" picks
 * a lane that needs no network, and any other reason needs a connected network. Each immediate
 * request first bumps a per-lane wake generation kept in SharedPreferences and passes it to the
 * worker as input data. hasNewerWakeGeneration then reports whether a later request has come in
 * since a given generation. Registering, unregistering and immediate requests each record a
 * lifecycle event through AttendanceCoreRuntime.
 */
package ro.talvarel.attendancecore

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.ceil
import kotlin.math.max

object AttendanceSyncScheduler {
  const val NETWORK_LANE = "network"
  const val NATIVE_AUTHORITY_LANE = "native_authority"
  private const val PERIODIC_SYNC_WORK = "attendance_core_periodic_sync"
  private const val IMMEDIATE_SYNC_WORK = "attendance_core_immediate_sync"
  private const val WAKE_GENERATION_PREFS = "attendance_sync_wake_generation_v1"

  private fun wakeGenerationKey(lane: String): String = "generation_$lane"

  /**
   * Synchronizing on the object makes the read, increment and write a single step for callers in
   * this process. The first call for a lane returns 1 because the stored default is 0.
   */
  private fun nextWakeGeneration(context: Context, lane: String): Long =
      synchronized(this) {
        val preferences =
            context.applicationContext.getSharedPreferences(
                WAKE_GENERATION_PREFS, Context.MODE_PRIVATE)
        val nextGeneration =
            preferences.getLong(wakeGenerationKey(lane), 0L) + 1L
        // Committed synchronously so the value is persisted before the wake work is enqueued.
        preferences.edit().putLong(wakeGenerationKey(lane), nextGeneration).commit()
        nextGeneration
      }

  /**
   * Reads the newest committed wake generation for a lane without changing it.
   */
  internal fun currentWakeGeneration(context: Context, lane: String): Long =
      context.applicationContext
          .getSharedPreferences(WAKE_GENERATION_PREFS, Context.MODE_PRIVATE)
          .getLong(wakeGenerationKey(lane), 0L)

  /**
   * True only after a later request has moved the lane on. For example, a worker that was given
   * generation 3 sees true once the stored value is 4.
   */
  internal fun hasNewerWakeGeneration(
      context: Context,
      lane: String,
      observedGeneration: Long,
  ): Boolean = currentWakeGeneration(context, lane) > observedGeneration

  fun registerPeriodicSync(context: Context, intervalSeconds: Int): Map<String, Any> {
    // Converts seconds to whole minutes, rounding up, with a floor of 15. For example, 90 s gives
    // ceil(1.5) = 2, which is raised to 15, and 1000 s gives ceil(16.67) = 17. Zero or negative
    // input also gives 15.
    val intervalMinutes = max(15L, ceil(intervalSeconds / 60.0).toLong())
    val request =
        PeriodicWorkRequestBuilder<AttendanceSyncWorker>(intervalMinutes, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(
                workDataOf("reason" to "periodic_sync", "intervalSeconds" to intervalSeconds))
            .addTag(PERIODIC_SYNC_WORK)
            .build()
    // UPDATE keeps the existing periodic job under this name and applies the new interval,
    // constraints and input data to it, instead of cancelling it and enqueuing a fresh one.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        PERIODIC_SYNC_WORK,
        ExistingPeriodicWorkPolicy.UPDATE,
        request,
    )
    AttendanceCoreRuntime.recordLifecycleEvent(
        context,
        "attendance_sync_periodic_registered",
        mapOf("intervalSeconds" to intervalSeconds, "intervalMinutes" to intervalMinutes),
    )
    return mapOf(
        "registered" to true,
        "intervalSeconds" to intervalSeconds,
        "intervalMinutes" to intervalMinutes,
    )
  }

  fun unregisterPeriodicSync(context: Context): Map<String, Any> {
    WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_SYNC_WORK)
    AttendanceProviderController.clearPeriodicSyncEnsured()
    AttendanceCoreRuntime.recordLifecycleEvent(context, "attendance_sync_periodic_unregistered", emptyMap())
    return mapOf("registered" to false)
  }

  fun isPeriodicSyncRegistered(context: Context): Map<String, Any> =
      try {
        // Blocks the caller for up to 2 seconds on the future. A timeout or any other failure
        // lands in the catch, which reports registered false with the error message.
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(PERIODIC_SYNC_WORK).get(2, TimeUnit.SECONDS)
        // Succeeded, failed or cancelled entries do not count as registered, but every state still
        // shows up lowercased in "states".
        val activeStates = setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
        mapOf(
            "registered" to infos.any { it.state in activeStates },
            "states" to infos.map { it.state.name.lowercase(Locale.ROOT) },
        )
      } catch (error: Throwable) {
        mapOf("registered" to false, "error" to (error.message ?: error.javaClass.simpleName))
      }

  fun requestImmediateSync(context: Context, reason: String?): Map<String, Any> {
    // A null or blank reason becomes "manual_request", which goes to the network lane.
    val normalizedReason = reason?.takeIf { it.isNotBlank() } ?: "manual_request"
    // For example, "native_authority_x" goes to the native authority lane with NOT_REQUIRED, while
    // "manual_request" goes to the network lane with CONNECTED.
    val requiresOutboundNetwork = !normalizedReason.startsWith("native_authority_")
    val syncLane = if (requiresOutboundNetwork) NETWORK_LANE else NATIVE_AUTHORITY_LANE
    // The generation is bumped before enqueueing, and also when KEEP then drops this request. A
    // job already pending or running on the lane can therefore still tell, through
    // hasNewerWakeGeneration, that another wake was asked for.
    val wakeGeneration = nextWakeGeneration(context, syncLane)
    val workName = if (requiresOutboundNetwork) {
      "${IMMEDIATE_SYNC_WORK}_network"
    } else {
      "${IMMEDIATE_SYNC_WORK}_native_authority"
    }
    val request =
        OneTimeWorkRequestBuilder<AttendanceSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (requiresOutboundNetwork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED
                    )
                    .build()
            )
            .setInputData(
                workDataOf(
                    "reason" to normalizedReason,
                    "syncLane" to syncLane,
                    "wakeGeneration" to wakeGeneration,
                )
            )
            .addTag(IMMEDIATE_SYNC_WORK)
            .build()
    // Under KEEP, an unfinished job with this name stays in place and the new request is dropped,
    // so repeated requests on one lane merge into one drain. The two lanes use separate names, so
    // they never block each other.
    WorkManager.getInstance(context).enqueueUniqueWork(
        workName,
        ExistingWorkPolicy.KEEP,
        request,
    )
    AttendanceCoreRuntime.recordLifecycleEvent(
        context,
        "attendance_sync_immediate_requested",
        mapOf(
            "reason" to normalizedReason,
            "requiresNetwork" to requiresOutboundNetwork,
            "workName" to workName,
            "coalescingPolicy" to "keep_single_drain",
            "syncLane" to syncLane,
            "wakeGeneration" to wakeGeneration,
        ),
    )
    return mapOf(
        "enqueued" to true,
        "reason" to normalizedReason,
        "workId" to request.id.toString(),
        "workName" to workName,
        "requiresNetwork" to requiresOutboundNetwork,
        "syncLane" to syncLane,
        "wakeGeneration" to wakeGeneration,
    )
  }
}
