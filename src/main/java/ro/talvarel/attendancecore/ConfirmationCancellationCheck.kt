/*
 * Acts as a callback that rereads the repository's continuation state and cancels the token source
 * when eligibility is lost or the company or worker no longer matches the input.
 */
package ro.talvarel.attendancecore

import com.google.android.gms.tasks.CancellationTokenSource

internal class ConfirmationCancellationCheck(
  private val repo: AttendanceCoreRepository,
  private val input: Map<String, Any?>,
  private val cancellation: CancellationTokenSource,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(permission: Map<String, Any?>) {
        val current = repo.getAttendanceContinuationState()
        // Eligibility must be exactly true, so a missing or null entry also cancels, as does any
        // id mismatch.
        if (
          current["eligible"] != true ||
          current["companyId"] != input["companyId"] ||
          current["workerId"] != input["workerId"]
        ) {
          cancellation.cancel()
        }
    }
}
