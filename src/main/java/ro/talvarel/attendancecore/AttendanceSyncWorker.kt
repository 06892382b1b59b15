/*
 * Runs one background attendance sync by handing it to a headless JavaScript service and blocking
 * until that service reports back. The worker first takes a snapshot of the lane's wake generation
 * and tries to re-arm the location provider. It then registers a completion future, starts the
 * service and waits on the future. The reported status decides the WorkManager result. The
 * volatile fields pass the current run's identity to onStopped, which completes the same future
 * with "retry" so the blocked wait ends early.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.react.HeadlessJsTaskService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class AttendanceSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    /**
     * These fields are volatile because onStopped can run on a different thread from doWork. They
     * let onStopped report the attempt that is running. activeWorkId is reset to null in the
     * finally block, so a stop that arrives after the run ends falls back to the worker's own id.
     */
    @Volatile private var activeWorkId: String? = null
    @Volatile private var activeReason: String = "scheduled"
    @Volatile private var activeRunAttempt: Int = 0

    override fun doWork(): Result {
        val reason = inputData.getString("reason")
            ?: "scheduled"
        val syncLane = inputData.getString("syncLane")
        // The generation is read before dispatch, so that a wake arriving during this run can be
        // detected afterwards. When no lane is given, the value stays 0 and the later check is
        // skipped.
        val observedWakeGeneration = if (syncLane.isNullOrBlank()) {
            0L
        } else {
            AttendanceSyncScheduler.currentWakeGeneration(applicationContext, syncLane)
        }
        val runAttempt = this.runAttemptCount
        val workId = id.toString()
        activeWorkId = workId
        activeReason = reason
        activeRunAttempt = runAttempt
        AttendanceCoreRuntime.recordLifecycleEvent(
            applicationContext,
            "attendance_sync_worker_started",
            mapOf(
                "reason" to reason,
                "runAttempt" to runAttempt,
                "workId" to workId,
                "syncLane" to syncLane,
                "observedWakeGeneration" to observedWakeGeneration
            )
        )

        // Refresh the provider and re-arm within the same periodic wake, capped at 8s.
        try {
            AttendanceProviderController.requestRefreshArming(applicationContext, "periodic_sync_rearm", timeoutMs = 8000L)
        } catch (_: Throwable) {
            // Never abort the sync because arming threw.
        }

        return try {
            // The future is registered before the service is started, so a completion that comes
            // back quickly already has an entry to resolve. The finally block always removes the
            // entry again.
            val future = AttendanceSyncCompletionRegistry.begin(workId)
            val intent = Intent(applicationContext, AttendanceSyncHeadlessService::class.java).apply {
                putExtra("reason", reason)
                putExtra("workId", workId)
                putExtra("runAttempt", runAttempt)
                putExtra("triggeredAt", System.currentTimeMillis())
            }
            // The wake lock is taken once the platform accepts the service start, so a refused start
            // leaves no lock held, and the CPU stays awake until the headless task picks up the intent.
            ContextCompat.startForegroundService(applicationContext, intent)
            HeadlessJsTaskService.acquireWakeLockNow(applicationContext)
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_sync_worker_dispatched",
                mapOf(
                    "reason" to reason,
                    "runAttempt" to runAttempt,
                    "workId" to workId
                )
            )

            // This call blocks the worker thread for up to COMPLETION_TIMEOUT_MS. If it waits the
            // full time, it throws TimeoutException, which is handled below as a retry.
            val completion = future.get(COMPLETION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_sync_worker_completed",
                mapOf(
                    "reason" to reason,
                    "runAttempt" to runAttempt,
                    "workId" to workId,
                    "status" to completion.status,
                    "error" to completion.errorMessage
                )
            )
            // "retry" maps to retry, and "success" maps to success unless a newer wake is pending.
            // Any other status string, including an unexpected one, maps to failure, so
            // WorkManager does not run this request again.
            when (completion.status) {
                "retry" -> Result.retry()
                "success" -> {
                    // If the generation read at start was 4 and the scheduler now reports a newer
                    // one for the lane, a wake came in while this run was syncing. Returning retry
                    // instead of success makes the lane run again so that wake is drained.
                    if (!syncLane.isNullOrBlank() && AttendanceSyncScheduler.hasNewerWakeGeneration(
                            applicationContext,
                            syncLane,
                            observedWakeGeneration
                        )
                    ) {
                        AttendanceCoreRuntime.recordLifecycleEvent(
                            applicationContext,
                            "attendance_sync_worker_trailing_drain_required",
                            mapOf(
                                "reason" to reason,
                                "runAttempt" to runAttempt,
                                "workId" to workId,
                                "syncLane" to syncLane,
                                "observedWakeGeneration" to observedWakeGeneration,
                                "currentWakeGeneration" to AttendanceSyncScheduler.currentWakeGeneration(
                                    applicationContext,
                                    syncLane
                                )
                            )
                        )
                        Result.retry()
                    } else {
                        Result.success()
                    }
                }
                else -> Result.failure()
            }
        } catch (timeout: TimeoutException) {
            // When the headless task never reports back within the window, the run is treated as
            // transient and retried.
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_sync_worker_timeout",
                mapOf(
                    "reason" to reason,
                    "runAttempt" to runAttempt,
                    "workId" to workId,
                    "timeoutMs" to COMPLETION_TIMEOUT_MS
                )
            )
            Result.retry()
        } catch (error: IllegalStateException) {
            // startForegroundService throws an IllegalStateException subclass when the platform
            // refuses a foreground start from the background. That case and any other
            // illegal-state error are retried, not failed.
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_sync_worker_retry",
                mapOf(
                    "reason" to reason,
                    "runAttempt" to runAttempt,
                    "workId" to workId,
                    "error" to (error.message ?: "IllegalStateException")
                )
            )
            Result.retry()
        } catch (error: SecurityException) {
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_sync_worker_retry",
                mapOf(
                    "reason" to reason,
                    "runAttempt" to runAttempt,
                    "workId" to workId,
                    "error" to (error.message ?: "SecurityException"),
                    "errorClass" to error.javaClass.name
                )
            )
            Result.retry()
        } catch (error: Throwable) {
            // Any other throwable ends the work as failed, so WorkManager will not retry it.
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_sync_worker_failed",
                mapOf(
                    "reason" to reason,
                    "runAttempt" to runAttempt,
                    "workId" to workId,
                    "error" to (error.message ?: error.javaClass.simpleName)
                )
            )
            Result.failure()
        } finally {
            // The registry entry is removed whatever the outcome. Clearing activeWorkId marks that
            // no run is in progress for onStopped.
            AttendanceSyncCompletionRegistry.clear(workId)
            activeWorkId = null
        }
    }

    override fun onStopped() {
        // If doWork has not started or has already finished, activeWorkId is null, so the worker's
        // own id is used instead.
        val workId = activeWorkId ?: id.toString()
        val stopReason = this.stopReason
        AttendanceCoreRuntime.recordLifecycleEvent(
            applicationContext,
            "attendance_sync_worker_stopped",
            mapOf(
                "reason" to activeReason,
                "runAttempt" to activeRunAttempt,
                "workId" to workId,
                "stopReason" to stopReason
            )
        )
        // Completing the pending future with "retry" unblocks the get call in doWork, so the run
        // ends promptly with a retry result instead of waiting out the timeout.
        AttendanceSyncCompletionRegistry.complete(
            workId,
            "retry",
            "work_manager_stopped:${stopReason}"
        )
        super.onStopped()
    }

    private companion object {
        /**
         * 150,000 ms is two and a half minutes, the longest the worker waits for the headless
         * task.
         */
        const val COMPLETION_TIMEOUT_MS = 150_000L
    }
}
