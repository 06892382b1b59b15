/*
 * Runs one recovery upload pass under WorkManager and keeps that work scheduled. doWork reads the
 * JSON status string returned by AttendanceRecoveryUpload.runOnce, and when moreReady is true it
 * calls register so that another pass follows. Any exception, including bad JSON or a scheduling
 * timeout, becomes Result.retry. register sets up two unique works that run this class and need
 * the same network: one repeats every 15 minutes and one runs once right away.
 */
package ro.talvarel.attendancecore

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AttendanceRecoveryWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val status = AttendanceRecoveryUpload(
                context = applicationContext,
                transport = AttendanceRecoveryHttpTransport,
            ).runOnce()
            // A missing moreReady key counts as false, so no extra run is queued.
            val moreReady = JSONObject(status).optBoolean("moreReady", false)
            if (moreReady) {
                register(applicationContext)
            }
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val PERIODIC = "attendance_recovery_periodic_v1"
        private const val IMMEDIATE = "attendance_recovery_immediate_v1"
        private val schedulingLock = Any()

        /**
         * Blocks the caller for up to five seconds on each of two waits, and a timeout throws out
         * of this method.
         */
        fun register(context: Context) {
            // The lock makes the check and the enqueue one step for callers in this process, so
            // two callers can't both see no waiting run and each queue one.
            synchronized(schedulingLock) {
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                val workManager = WorkManager.getInstance(context)
                val periodic = PeriodicWorkRequest.Builder(
                    AttendanceRecoveryWorker::class.java,
                    15L,
                    TimeUnit.MINUTES,
                ).setConstraints(constraints).build()
                // KEEP leaves an existing periodic schedule untouched, so repeated calls don't
                // restart the 15-minute cycle.
                workManager.enqueueUniquePeriodicWork(
                    PERIODIC,
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodic,
                )
                // Only queue an immediate run when none is already waiting.
                val activeQuery = WorkQuery.Builder.fromUniqueWorkNames(listOf(IMMEDIATE))
                    .addStates(
                        listOf(
                            WorkInfo.State.ENQUEUED,
                            WorkInfo.State.BLOCKED,
                        ),
                    )
                    .build()
                val active = workManager.getWorkInfos(activeQuery).get(5, TimeUnit.SECONDS)
                // A run in RUNNING state doesn't match the query, so a call made from inside a
                // running immediate pass still queues the next one.
                if (active.isEmpty()) {
                    val queued = workManager.enqueueUniqueWork(
                        IMMEDIATE,
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        OneTimeWorkRequest.Builder(AttendanceRecoveryWorker::class.java)
                            .setConstraints(constraints)
                            .build(),
                    )
                    queued.result.get(5, TimeUnit.SECONDS)
                }
            }
        }
    }
}
