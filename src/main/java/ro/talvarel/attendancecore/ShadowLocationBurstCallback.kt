/*
 * Receives location results during a shadow burst and passes them, with the request's shared
 * state, to AttendanceProviderController.processLocationBurstResult. That state includes the
 * update counter, the completion flag and mutable refs to the callback and cancel action, through
 * which processing can end the burst. Results delivered on the main looper get a diagnostic and
 * move to a provider worker thread. Otherwise they are processed inline on the delivering thread.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * updatesRecorded, completed, callback and cancelBurst are mutable holders passed in, not owned,
 * so every result of one burst sees the same count and stop state.
 */
internal class ShadowLocationBurstCallback(
    private val repository: AttendanceCoreRepository,
    private val triggerReason: String,
    private val appContext: Context,
    private val requestPrivacyGeneration: String,
    private val updatesRecorded: AtomicInteger,
    private val burstMaxUpdates: Int,
    private val selectedSiteHint: String?,
    private val motionState: String?,
    private val client: FusedLocationProviderClient,
    private val requestEpoch: Long,
    private val requestWorkerEpoch: Long,
    private val wakeOperationId: String?,
    private val completed: AtomicBoolean,
    private val callback: Ref.ObjectRef<LocationCallback?>,
    private val cancelBurst: Ref.ObjectRef<(() -> Unit)?>,
    private val candidateSiteIds: List<String>,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        val locations = result.locations.orEmpty()
        // An empty result returns before any processing or diagnostic.
        if (locations.isEmpty()) return
        // The diagnostic records that this result was handed off; the snapshot write itself then
        // runs on a worker, not on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            repository.recordDiagnostic(
                type = "attendance_location_snapshot_deferred",
                message = "Deferred fused-location snapshot write off the main thread",
                metadata = mapOf(
                    "triggerReason" to triggerReason,
                    "locationCount" to locations.size,
                    "handoff" to "before_async_snapshot",
                ),
            )
            AttendanceProviderController.launchProviderWorker("attendance-location-snapshot") {
                try {
                    AttendanceProviderController.processLocationBurstResult(
                        repository,
                        requestPrivacyGeneration,
                        triggerReason,
                        updatesRecorded,
                        burstMaxUpdates,
                        appContext,
                        selectedSiteHint,
                        motionState,
                        client,
                        requestEpoch,
                        requestWorkerEpoch,
                        wakeOperationId,
                        completed,
                        callback,
                        cancelBurst,
                        candidateSiteIds,
                        locations.toList(),
                    )
                } catch (error: Throwable) {
                    // Errors on the worker are reported through recordThreadBodyFailure instead of
                    // escaping the thread.
                    AttendanceProviderController.recordThreadBodyFailure(appContext, "attendance-location-snapshot", error)
                }
            }
            // Returning here keeps the same result from also being processed inline below.
            return
        }
        // Off the main thread, processing runs synchronously on the delivering thread, and
        // exceptions are not caught here.
        AttendanceProviderController.processLocationBurstResult(
            repository,
            requestPrivacyGeneration,
            triggerReason,
            updatesRecorded,
            burstMaxUpdates,
            appContext,
            selectedSiteHint,
            motionState,
            client,
            requestEpoch,
            requestWorkerEpoch,
            wakeOperationId,
            completed,
            callback,
            cancelBurst,
            candidateSiteIds,
            locations.toList(),
        )
    }
}
