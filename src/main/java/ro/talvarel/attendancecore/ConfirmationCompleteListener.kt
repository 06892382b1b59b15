/*
 * Finishes a location-based continuation confirmation. When the location task completes, it
 * detaches the cancellation callback, clears the module's probe if that probe is still this one,
 * and resolves the promise with either the repository's confirmation or a refusal map. An accepted
 * result also asks the provider controller to arm a refresh.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.location.Location
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

internal class ConfirmationCompleteListener<TResult>(
  val cancellationListener: (Map<String, Any?>) -> Unit,
  val module: AttendanceCoreModule,
  val cancellation: CancellationTokenSource,
  val repo: AttendanceCoreRepository,
  val state: Map<String, Any?>,
  val moduleBuilder: ModuleDefinitionBuilder,
  val context: Context,
  val promise: Promise,
  val input: Map<String, Any?>,
) : OnCompleteListener<TResult> {
    override fun onComplete(task: Task<TResult>) {
        AttendancePrivacyEvents.remove(cancellationListener)
        // The identity check leaves untouched any newer probe that a later request has installed.
        if (module.continuationProbe === cancellation) module.continuationProbe = null
        val latest = repo.getAttendanceContinuationState()
        // A failed, empty or cancelled task yields no activity, which forces the
        // verification_unavailable refusal below.
        val activity = if (task.isSuccessful && task.result != null && !cancellation.token.isCancellationRequested) {
          module.appContext.currentActivity
        } else {
          null
        }
        // The state is reread after the fix arrives, so the confirmation is refused if the
        // episode, company or worker changed during the wait or the activity lacks window focus.
        val result = if (
          activity?.hasWindowFocus() == true &&
          latest["episodeId"] == state["episodeId"] &&
          latest["companyId"] == state["companyId"] &&
          latest["workerId"] == state["workerId"]
        ) {
          val location = task.result as Location
          // If the storage write throws, the promise still resolves, with a refusal.
          runCatching { repo.confirmAttendanceContinuation(input, location) }
            .getOrElse { mapOf("accepted" to false, "reason" to "confirmation_storage_unavailable") }
        } else {
          mapOf("accepted" to false, "reason" to "verification_unavailable")
        }
        if (result["accepted"] == true) {
          AttendanceProviderController.requestRefreshArming(context, "duty_continuation_confirmed")
        }
        promise.resolve(result)
    }
}
