/*
 * Exposes attendance activity-recognition operations to JavaScript as an Expo module named
 * ActivityRecognitionCoreModule. Each async function takes its JavaScript arguments as Kotlin
 * maps, lists, strings, numbers or booleans and passes them to a new
 * ActivityRecognitionCoreRepository built on the application context, returning that call's
 * result. The module keeps no state of its own between calls. Only setBackgroundClassifier skips
 * the repository and calls AttendanceProviderController directly.
 */
package ro.talvarel.attendancecore

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ActivityRecognitionCoreModule : Module() {
  /**
   * Throws when the React context is missing, so any function invoked then rejects its promise
   * before reaching the repository.
   */
  private fun applicationContext(): Context {
    return appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("ActivityRecognitionCoreModule requires a React application context")
  }

  /**
   * Builds a fresh repository for every call, so anything that must last between calls has to live
   * outside this instance.
   */
  private fun repository(): ActivityRecognitionCoreRepository =
    ActivityRecognitionCoreRepository(applicationContext())

  override fun definition() = ModuleDefinition {
    Name("ActivityRecognitionCoreModule")

    AsyncFunction("configureRecognitionProfile") {
      profile: Map<String, Any?>,
      siteSnapshot: List<Map<String, Any?>>,
      zoneSnapshot: List<Map<String, Any?>> ->
      repository().configureRecognitionProfile(profile, siteSnapshot, zoneSnapshot)
    }

    AsyncFunction("startRecognitionSession") {
      request: Map<String, Any?> ->
      repository().startRecognitionSession(request)
    }

    AsyncFunction("stopRecognitionSession") {
      sessionId: String ->
      repository().stopRecognitionSession(sessionId)
    }

    AsyncFunction("getLiveActivityState") {
      repository().getLiveActivityState()
    }

    AsyncFunction("listPendingActivitySnapshots") {
      limit: Int ->
      repository().listPendingActivitySnapshots(limit)
    }

    // The paged variants call the same repository method as the plain ones, adding the scope map
    // as a second argument.
    AsyncFunction("listPendingActivitySnapshotsPage") {
      limit: Int,
      scope: Map<String, Any?> ->
      repository().listPendingActivitySnapshots(limit, scope)
    }

    AsyncFunction("listPendingActivitySegments") {
      limit: Int ->
      repository().listPendingActivitySegments(limit)
    }

    AsyncFunction("listPendingActivitySegmentsPage") {
      limit: Int,
      scope: Map<String, Any?> ->
      repository().listPendingActivitySegments(limit, scope)
    }

    AsyncFunction("ackActivitySync") { result: Map<String, Any?> ->
      repository().ackActivitySync(result)
    }

    AsyncFunction("captureCalibrationLabel") { request: Map<String, Any?> ->
      repository().captureCalibrationLabel(request)
    }

    AsyncFunction("exportActivityDiagnostics") {
      repository().exportDiagnostics()
    }

    AsyncFunction("ingestShadowObservation") { payload: Map<String, Any?> ->
      repository().ingestShadowObservation(payload)
    }

    AsyncFunction("ingestLocationContext") { payload: Map<String, Any?> ->
      repository().ingestLocationContext(payload)
    }

    AsyncFunction("setBackgroundClassifier") { armed: Boolean ->
      AttendanceProviderController.setBackgroundClassifierArmed(
        applicationContext(),
        armed,
      )
      // Echoes the requested flag rather than reading the controller's state back.
      mapOf("armed" to armed)
    }
  }
}
