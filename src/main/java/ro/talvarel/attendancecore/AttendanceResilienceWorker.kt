/*
 * Runs a maintenance pass that logs its start, asks AttendanceProviderController to recover with
 * the reason "resilience_net", and then retires expired raw evidence in both repositories. Each
 * step catches its own failure and records a lifecycle event instead of rethrowing. The worker
 * always returns success, so WorkManager never retries it.
 */
package ro.talvarel.attendancecore

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AttendanceResilienceWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        AttendanceCoreRuntime.recordLifecycleEvent(
            applicationContext,
            "attendance_resilience_worker_started",
            mapOf(
                "runAttempt" to runAttemptCount,
                "workId" to id.toString()
            )
        )
        try {
            AttendanceProviderController.handleSystemRecovery(
                applicationContext,
                "resilience_net"
            )
        } catch (error: Throwable) {
            AttendanceCoreRuntime.recordLifecycleEvent(
                applicationContext,
                "attendance_resilience_worker_error",
                mapOf("error" to (error.message ?: error.javaClass.simpleName))
            )
        }
        // Each retirement has its own try, so a failure in the attendance repository still lets
        // the activity recognition one run.
        listOf(
            {
                AttendanceCoreRepository(applicationContext)
                    .retireExpiredRawEvidence()
            },
            {
                ActivityRecognitionCoreRepository(applicationContext)
                    .retireExpiredRawEvidence()
            },
        ).forEach { retire ->
            try {
                retire()
            } catch (_: Throwable) {
                AttendanceCoreRuntime.recordLifecycleEvent(
                    applicationContext,
                    "attendance_raw_retention_deferred"
                )
            }
        }
        return Result.success()
    }
}
