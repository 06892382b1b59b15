/*
 * Exposes the native attendance layer to JavaScript as an Expo module, where most exported
 * functions build a fresh repository, scheduler call or recovery helper around the application
 * context and return its result. applicationContext() is the one way to get that context, and its
 * first successful call also records a bridge-ready event and signals that bootstrap is complete.
 * A health snapshot can trigger a provider rearm when it reports an inactive provider while the
 * arming state is eligible. Privacy changes reach JavaScript through one listener, which the start
 * and stop observing hooks add and remove. The continuation check starts a high-accuracy fused
 * location request, and its cancellation source is stored in continuationProbe and shared with the
 * check and the completion listener.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.Locale
import java.util.UUID
import ro.talvarel.attendancecore.detox.AttendanceCoreIdlingSignals

class AttendanceCoreModule : Module() {
  /**
   * Guards the one-time bridge-ready work in applicationContext(). It is an instance field, so the
   * work runs once per module instance.
   */
  private var bridgeReadyRecorded = false

  /**
   * Holds the cancellation source of the latest confirmAttendanceContinuation call, and each call
   * replaces it.
   */
  internal var continuationProbe: CancellationTokenSource? = null

  /**
   * Kept as one stable lambda instance so that OnStopObserving removes the same object that
   * OnStartObserving added.
   */
  private val privacyListener: (Map<String, Any?>) -> Unit = { permission ->
    sendEvent("onAttendancePrivacyChanged", permission)
  }

  /**
   * Reads a static boolean from the host app's BuildConfig by reflection. Any failure, such as a
   * missing class, a missing field or a field of another type, gives false.
   */
  private fun hostAppDetoxAutomationEnabled(): Boolean =
    runCatching {
      Class.forName("ro.talvarel.app.BuildConfig")
        .getField("DETOX_AUTOMATION_ENABLED")
        .getBoolean(null)
    }.getOrDefault(false)

  /**
   * Throws when no React context is attached, so every exported function that needs it fails
   * instead of running without a context. The flag is set before the diagnostic is recorded, so
   * the bridge-ready event and bootstrap signal fire only on the first successful call.
   */
  private fun applicationContext(): Context {
    val context = appContext.reactContext?.applicationContext
      ?: throw IllegalStateException("AttendanceCoreModule requires a React application context")
    if (!bridgeReadyRecorded) {
      bridgeReadyRecorded = true
      AppIntentDiagnosticsStore.recordBridgeEvent(context, "attendance_core_bridge_ready")
      AttendanceCoreIdlingSignals.markBootstrapComplete()
    }
    return context
  }

  /**
   * Builds a new repository on every call, so nothing is cached between exported calls.
   */
  private fun repository(): AttendanceCoreRepository =
    AttendanceCoreRepository(applicationContext())

  /**
   * Prefers the foreground activity when there is one. Starting an activity from the application
   * context needs FLAG_ACTIVITY_NEW_TASK, so the flag is added only on that fallback path.
   */
  private fun startSettingsScreen(intent: Intent) {
    val currentActivity = appContext.currentActivity
    if (currentActivity != null) {
      currentActivity.startActivity(intent)
      return
    }
    applicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  /**
   * Returns false when reasonCodes is missing or is not a list. Matching uses equality, so only an
   * element equal to the given string matches.
   */
  private fun reasonCodesContain(health: Map<String, Any?>, code: String): Boolean {
    val reasonCodes = health["reasonCodes"] as? List<*> ?: return false
    return reasonCodes.any { it == code }
  }

  /**
   * Both conditions must hold: the snapshot lists provider_inactive, and the arming state is one
   * of the three listed. Any other arming state gives false even when the provider is inactive.
   */
  private fun shouldRequestProviderInactiveRecovery(
    repository: AttendanceCoreRepository,
    health: Map<String, Any?>,
  ): Boolean {
    if (!reasonCodesContain(health, "provider_inactive")) return false

    return when (repository.armingEligibilityState) {
      "shadow", "cold_armed", "active_session" -> true
      else -> false
    }
  }

  /**
   * Records the diagnostic before asking the provider controller to refresh arming, then reports
   * whether a rearm was requested. getHealthSnapshot ignores this result and returns the snapshot
   * unchanged.
   */
  private fun recoverProviderIfInactive(
    context: Context,
    repository: AttendanceCoreRepository,
    reason: String,
    health: Map<String, Any?>,
  ): Boolean {
    if (!shouldRequestProviderInactiveRecovery(repository, health)) return false

    repository.recordDiagnostic(
      "attendance_provider_inactive_recovery_requested",
      "Attendance Core bridge requested provider rearm after eligible health snapshot reported inactive provider",
      mapOf(
        "reason" to reason,
        "armingEligibilityState" to repository.armingEligibilityState,
      ),
    )
    AttendanceProviderController.requestRefreshArming(
      context,
      reason,
      mapOf("source" to "bridge_provider_inactive_recovery"),
    )
    return true
  }

  /**
   * Returns null for anything that is not a map. Keys are converted with toString(), and when two
   * keys turn into the same string, associate keeps the later entry.
   */
  private fun mapFromUnknown(value: Any?): Map<String, Any?>? {
    val source = value as? Map<*, *> ?: return null
    return source.entries.associate { (key, mapValue) -> key.toString() to mapValue }
  }

  /**
   * Anything parseJson does not return as a list gives an empty list. List elements that are not
   * maps are dropped, so [{"a":1}, 5] gives one site.
   */
  private fun siteSnapshotFromJson(raw: String?): List<Map<String, Any?>> {
    val parsed = ActivityRecognitionJson.parseJson(raw) as? List<*> ?: return emptyList()
    return parsed.mapNotNull { mapFromUnknown(it) }
  }

  // Seeds a throwaway database for the requested probe and reports how a 21 -> 20 downgrade is handled.
  private fun debugProbeMigrationGuard(probe: String): Map<String, Any?> {
    val context = applicationContext()
    // The probe database sits under the cache directory with a random UUID name, so two probes
    // never share a file.
    val debugDir = File(context.cacheDir, "attendance-core-debug").apply { mkdirs() }
    val databaseFile = File(debugDir, "migration_probe_${UUID.randomUUID()}.db")
    var db: SQLiteDatabase? = null
    return try {
      db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null)
      // Starts from the latest schema so that the downgrade runs against the real tables holding
      // the seeded row.
      AttendanceCoreMigrations.createLatestSchema(db)
      val nowMs = System.currentTimeMillis()

      // Probe names match case-insensitively with Locale.ROOT, so "PENDING_OUTBOX" selects the
      // outbox probe on any device locale.
      when (probe.lowercase(Locale.ROOT)) {
        "active_projection" -> {
          // The fixed projection_id 1 together with CONFLICT_REPLACE leaves exactly one projection
          // row.
          db.insertWithOnConflict(
            "attendance_session_projection",
            null,
            ContentValues().apply {
              put("projection_id", 1)
              put("company_id", "probe-company")
              put("active_session_json", """{"workerId":"probe-worker","projectId":"probe-site"}""")
              put("updated_at", nowMs)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
          )
        }
        "pending_outbox" -> {
          db.insert(
            "attendance_sync_outbox",
            null,
            ContentValues().apply {
              put("outbox_id", "probe_outbox_${UUID.randomUUID()}")
              put("operation_id", "probe_operation")
              put("company_id", "probe-company")
              put("payload_json", "{}")
              put("state", "pending")
              put("retry_count", 0L)
              put("created_at", nowMs)
              put("updated_at", nowMs)
            },
          )
        }
        else -> {
          // This early return still passes through the finally block, so the probe database is
          // closed and its files are deleted.
          return mapOf("supported" to false, "probe" to probe, "blocked" to false, "reason" to "unsupported_probe")
        }
      }

      try {
        // Asks for a downgrade from version 21 to 20 with the seeded row present. When it returns
        // normally, the result reports the status and failure reason stored in the schema meta
        // table.
        AttendanceCoreMigrations.handleDowngrade(db, 21, 20)
        mapOf(
          "supported" to true,
          "probe" to probe,
          "blocked" to false,
          "migrationStatus" to readSchemaMeta(db, "last_migration_status"),
          "migrationFailureReason" to readSchemaMeta(db, "last_migration_failure_reason"),
        )
      } catch (error: Throwable) {
        // On failure, blocked is set by a case-insensitive search for "blocked" in the error
        // message, so a null message counts as not blocked. The ten newest diagnostic codes are
        // returned alongside it.
        mapOf(
          "supported" to true,
          "probe" to probe,
          "blocked" to ((error.message ?: "").contains("blocked", ignoreCase = true)),
          "error" to (error.message ?: error::class.java.simpleName),
          "migrationStatus" to readSchemaMeta(db, "last_migration_status"),
          "migrationFailureReason" to readSchemaMeta(db, "last_migration_failure_reason"),
          "diagnosticCodes" to readDiagnosticCodes(db),
        )
      }
    } finally {
      // Closes the database before deleting it. The -wal and -shm companion files are deleted as
      // well, so no write-ahead log files stay in the cache.
      db?.close()
      databaseFile.delete()
      File("${databaseFile.path}-wal").delete()
      File("${databaseFile.path}-shm").delete()
    }
  }

  private fun numberInput(input: Map<String, Any?>, key: String): Long? {
    val value = input[key]
    return when (value) {
      is Number -> value.toLong()
      is String -> value.toLongOrNull()
      else -> null
    }
  }

  private fun copyRawDiagnosticFile(source: File, destinationDir: File, label: String): Map<String, Any?>? {
    if (!source.exists() || !source.isFile) return null
    val destination = File(destinationDir, label)
    source.copyTo(destination, overwrite = true)
    return mapOf(
      "label" to label,
      "sourceName" to source.name,
      "path" to destination.absolutePath,
      "bytes" to destination.length(),
    )
  }

  private fun copyRawDatabaseFiles(context: Context, destinationDir: File): List<Map<String, Any?>> {
    val dataDir = context.dataDir ?: context.filesDir.parentFile ?: context.filesDir
    val offlineFilesDir = context.filesDir
    val candidates = listOf(
      "attendance_core_v1.db" to File(dataDir, "databases/attendance_core_v1.db"),
      "attendance_core_v1.db-wal" to File(dataDir, "databases/attendance_core_v1.db-wal"),
      "attendance_core_v1.db-shm" to File(dataDir, "databases/attendance_core_v1.db-shm"),
      "offline_v2.db" to File(offlineFilesDir, "SQLite/offline_v2.db"),
      "offline_v2.db-wal" to File(offlineFilesDir, "SQLite/offline_v2.db-wal"),
      "offline_v2.db-shm" to File(offlineFilesDir, "SQLite/offline_v2.db-shm"),
      "offline_v2_database_dir.db" to File(dataDir, "databases/offline_v2.db"),
      "offline_v2_database_dir.db-wal" to File(dataDir, "databases/offline_v2.db-wal"),
      "offline_v2_database_dir.db-shm" to File(dataDir, "databases/offline_v2.db-shm"),
    )

    return candidates.mapNotNull { (label, source) ->
      try {
        copyRawDiagnosticFile(source, destinationDir, label)
      } catch (error: Throwable) {
        mapOf(
          "label" to label,
          "sourceName" to source.name,
          "error" to (error.message ?: error::class.java.simpleName),
        )
      }
    }
  }

  private fun exportForensicSnapshotToExternalFiles(input: Map<String, Any?>): Map<String, Any?> {
    throw IllegalStateException("attendance_forensic_export_disabled")
  }

  /**
   * Returns the first matching meta_value, or null when the key has no row.
   */
  private fun readSchemaMeta(db: SQLiteDatabase, key: String): String? =
    db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key = ? LIMIT 1", arrayOf(key)).use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0) else null
    }

  /**
   * Returns at most ten codes, newest first by created_at.
   */
  private fun readDiagnosticCodes(db: SQLiteDatabase): List<String> =
    db.rawQuery("SELECT code FROM attendance_diagnostics_log ORDER BY created_at DESC LIMIT 10", null).use { cursor ->
      buildList {
        while (cursor.moveToNext()) add(cursor.getString(0))
      }
    }

  override fun definition() = ModuleDefinition {
    Name("AttendanceCoreModule")

    Events("onAttendancePrivacyChanged")

    // The privacy listener stays registered only while JavaScript observes the module's events.
    OnStartObserving {
      AttendancePrivacyEvents.add(privacyListener)
    }

    OnStopObserving {
      AttendancePrivacyEvents.remove(privacyListener)
    }

    AsyncFunction("deviceIdentity") {
      AttendanceOperationIntegrity.deviceIdentity()
    }

    AsyncFunction("signRecoveryMessage") { message: String ->
      AttendanceOperationIntegrity.signRecoveryMessage(message)
    }

    // A synchronous Function, not an AsyncFunction. It returns milliseconds since boot, deep sleep
    // included, as a Double for JavaScript.
    Function("elapsedRealtime") {
      SystemClock.elapsedRealtime().toDouble()
    }

    // The result comes through the promise argument, not a return value. The promise is handed to
    // the completion listener together with the continuation state read before the location
    // request starts.
    AsyncFunction("confirmAttendanceContinuation") { input: Map<String, Any?>, promise: Promise ->
      val context = applicationContext()
      val repo = repository()
      val state = repo.getAttendanceContinuationState()
      val cancellation = CancellationTokenSource()
      continuationProbe = cancellation
      // The check gets the same cancellation source as the location request and is registered with
      // AttendancePrivacyEvents while that request runs.
      val check = ConfirmationCancellationCheck(repo, input, cancellation)
      AttendancePrivacyEvents.add(check)
      AttendanceProviderController.clients(context).fused
        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellation.token)
        .addOnCompleteListener(
          ConfirmationCompleteListener(check, this@AttendanceCoreModule, cancellation, repo, state, this@ModuleDefinition, context, promise, input),
        )
    }

    AsyncFunction("getHealthSnapshot") {
      val repo = repository()
      // The recovery runs as a side effect after the snapshot is built, and the snapshot is still
      // what JavaScript receives.
      repo.getHealthSnapshot().also { recoverProviderIfInactive(applicationContext(), repo, "health_snapshot_provider_inactive", it) }
    }

    AsyncFunction("storeConfigAndSites") { config: Map<String, Any?>, siteSnapshotJson: String ->
      repository().storeConfigAndSites(config, siteSnapshotFromJson(siteSnapshotJson))
    }

    AsyncFunction("startSettingsScreen") { action: String ->
      startSettingsScreen(Intent(action))
    }

    AsyncFunction("markAutomationHostReady") {
      // Returns whether automation is enabled, and marks the automation host ready only when it
      // is.
      hostAppDetoxAutomationEnabled().also { if (it) AttendanceCoreIdlingSignals.markAutomationHostReady() }
    }

    AsyncFunction("debugProbeMigrationGuard") { probe: String ->
      debugProbeMigrationGuard(probe)
    }

    AsyncFunction("exportForensicSnapshotToExternalFiles") { input: Map<String, Any?> ->
      exportForensicSnapshotToExternalFiles(input)
    }

    // Passes the interval in seconds to the scheduler unchanged.
    AsyncFunction("registerPeriodicSync") { intervalSeconds: Int ->
      AttendanceSyncScheduler.registerPeriodicSync(applicationContext(), intervalSeconds)
    }

    AsyncFunction("unregisterPeriodicSync") {
      AttendanceSyncScheduler.unregisterPeriodicSync(applicationContext())
    }

    AsyncFunction("isPeriodicSyncRegistered") {
      AttendanceSyncScheduler.isPeriodicSyncRegistered(applicationContext())
    }

    AsyncFunction("requestImmediateSync") { reason: String? ->
      AttendanceSyncScheduler.requestImmediateSync(applicationContext(), reason)
    }

    // The headless sync task's answer; it unblocks the waiting AttendanceSyncWorker.
    AsyncFunction("completeSyncWork") { workId: String, status: String ->
      AttendanceSyncCompletionRegistry.complete(workId, status, null).let { mapOf("status" to it.status) }
    }

    // Each recovery upload call builds a new helper on the shared HTTP transport, so the module
    // keeps no upload state between calls.
    AsyncFunction("recoveryUploadConfigure") { json: String ->
      AttendanceRecoveryUpload(applicationContext(), AttendanceRecoveryHttpTransport).configure(json)
    }

    AsyncFunction("recoveryUploadClear") {
      AttendanceRecoveryUpload(applicationContext(), AttendanceRecoveryHttpTransport).clear()
    }

    AsyncFunction("recoveryUploadRequestSync") { input: String ->
      AttendanceRecoveryUpload(applicationContext(), AttendanceRecoveryHttpTransport).requestSync(input)
    }

    AsyncFunction("recoveryUploadStage") { plain: String ->
      AttendanceRecoveryUpload(applicationContext(), AttendanceRecoveryHttpTransport).stage(plain)
    }

    AsyncFunction("recoveryUploadCursor") { input: String ->
      AttendanceRecoveryUpload(applicationContext(), AttendanceRecoveryHttpTransport).cursor(input)
    }

    // The draft steps are separate exported calls that take JSON strings, and the module enforces
    // no order between them.
    AsyncFunction("recoveryDraftsBeginVerified") { json: String ->
      AttendanceRecoveryDrafts(applicationContext()).beginVerified(json)
    }

    AsyncFunction("recoveryDraftsSeal") { json: String ->
      AttendanceRecoveryDrafts(applicationContext()).seal(json)
    }

    AsyncFunction("recoveryDraftsPrepareActivation") { json: String ->
      AttendanceRecoveryDrafts(applicationContext()).prepareActivation(json)
    }

    AsyncFunction("recoveryDraftsActivate") { json: String ->
      AttendanceRecoveryDrafts(applicationContext()).activate(json)
    }

    AsyncFunction("recoveryDraftsAbandon") { json: String ->
      AttendanceRecoveryDrafts(applicationContext()).abandon(json)
    }

    // Passes the input string to a fresh inventory helper and returns its exchange result.
    AsyncFunction("recoveryInventoryExchange") { input: String ->
      AttendanceRecoveryInventory(applicationContext()).exchange(input)
    }

    AsyncFunction("recoveryLocalCoverageReadPage") { input: String ->
      AttendanceRecoveryLocalCoverage(applicationContext(), AttendanceRecoveryHttpTransport).readPage(input)
    }

    AsyncFunction("recoveryInstallPointsStatus") {
      AttendanceRecoveryInstallPoints(applicationContext(), AttendanceRecoveryHttpTransport).status()
    }

    // Passes the limit and the optional runId straight to the diagnostics store.
    AsyncFunction("getRecentEvents") { limit: Int, runId: String? ->
      AppIntentDiagnosticsStore.getRecentEvents(applicationContext(), limit, runId)
    }

    // Passes the language string to AttendanceDisplayCopy together with the application context.
    AsyncFunction("setLanguage") { language: String ->
      AttendanceDisplayCopy.setLanguage(applicationContext(), language)
    }

    // Diagnostics and decision evidence use the same repository read and ack calls, which differ
    // only by the queue Kind passed in.
    AsyncFunction("readOwnedDiagnostics") { limit: Int, input: Map<String, Any?>? ->
      repository().readOwnedProofQueue(AttendanceOwnedProofQueues.Kind.DIAGNOSTICS, limit, input)
    }

    // Acknowledges entries by id in the diagnostics queue, passing the optional input map through
    // unchanged.
    AsyncFunction("ackOwnedDiagnostics") { ids: List<String>, input: Map<String, Any?>? ->
      repository().ackOwnedProofQueue(AttendanceOwnedProofQueues.Kind.DIAGNOSTICS, ids, input)
    }

    AsyncFunction("readOwnedDecisionEvidence") { limit: Int, input: Map<String, Any?>? ->
      repository().readOwnedProofQueue(AttendanceOwnedProofQueues.Kind.DECISION_EVIDENCE, limit, input)
    }

    AsyncFunction("ackOwnedDecisionEvidence") { ids: List<String>, input: Map<String, Any?>? ->
      repository().ackOwnedProofQueue(AttendanceOwnedProofQueues.Kind.DECISION_EVIDENCE, ids, input)
    }
  }
}
