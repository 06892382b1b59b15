/*
 * Passes a sync result, keyed by work id, to whoever waits for it. begin stores a new future and
 * replaces any earlier one under that id. complete finishes the future once but leaves the entry
 * in place, so only clear removes it.
 */
package ro.talvarel.attendancecore

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

object AttendanceSyncCompletionRegistry {
    private val pending = ConcurrentHashMap<String, CompletableFuture<AttendanceSyncCompletionResult>>()

    fun begin(workId: String): CompletableFuture<AttendanceSyncCompletionResult> =
        CompletableFuture<AttendanceSyncCompletionResult>().also { future ->
            pending[workId] = future
        }

    fun complete(
        workId: String,
        status: String,
        errorMessage: String?,
    ): AttendanceSyncCompletionResult {
        val result = AttendanceSyncCompletionResult(
            status = when (status.lowercase()) {
                "success" -> "success"
                "retry" -> "retry"
                else -> "failure"
            },
            errorMessage = errorMessage,
        )
        // With no future under the id, nothing is added, and the result is still returned.
        pending.compute(workId) { _, future ->
            future?.apply {
                if (!isDone) {
                    complete(result)
                }
            }
        }
        return result
    }

    fun clear(workId: String) {
        pending.remove(workId)
    }
}
