/*
 * Receives fused-location results and stores them as location proof samples on the controller's
 * write executor. It drops them when the proof generation or the privacy generation has moved on
 * since the request.
 */
package ro.talvarel.attendancecore

import android.content.Context
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class LocationProofCallback(
    private val generation: Long,
    private val appContext: Context,
    private val requestPrivacyGeneration: String,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Fixes with no positive time are dropped and the rest sorted oldest first, so samples are
        // written in time order.
        val locations = result.locations.orEmpty()
            .filter { it.time > 0L }
            .sortedBy { it.time }
        if (locations.isEmpty()) return
        // Motion state is read on the callback thread before the handoff, so samples carry the
        // state at delivery.
        val motionState = AttendanceProviderController.locationProofMotionState
        AttendanceProviderController.locationProofWriteExecutor.execute {
            if (AttendanceProviderController.locationProofGeneration != generation) return@execute
            val repository = AttendanceCoreRepository(appContext)
            if (!repository.isSensingAllowed() || repository.sensingGenerationKey() != requestPrivacyGeneration) return@execute
            locations.forEach { location ->
                if (AttendanceProviderController.locationProofGeneration == generation) {
                    repository.recordLocationProofSample(location, motionState, requestPrivacyGeneration)
                }
            }
        }
    }
}
