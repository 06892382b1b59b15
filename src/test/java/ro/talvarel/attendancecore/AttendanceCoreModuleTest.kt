/*
 * Robolectric tests drive AttendanceCoreModule by function name through a ModuleHost and check
 * returned maps, JSON strings and Rejection messages. setUp resets the database, grants fine and
 * background location, gives WorkManager a single-thread test executor, routes provider clients
 * through clientsOverrideForTests, and keeps the bodies of onAttendancePrivacyChanged events. Each
 * test builds its config from the instance's now, so the policy's interval and continuation rule
 * always cover the moment of the test. tearDown waits for one last arming refresh before it clears
 * the client override and closes the work database.
 */
package ro.talvarel.attendancecore

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.HeadlessJsTaskService
import com.google.android.gms.location.standin.DeviceFusedLocationProviderClient
import com.google.android.gms.location.standin.RecordingActivityRecognitionClient
import com.google.android.gms.location.standin.RecordingGeofencingClient
import java.security.KeyPairGenerator
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.talvarel.host.ModuleHost
import ro.talvarel.host.Rejection
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AttendanceCoreModuleTest {
  private val context = ApplicationProvider.getApplicationContext<Application>()
  /**
   * The module is installed under the name "AttendanceCoreModule", which call and observe use to
   * reach it.
   */
  private val host = ModuleHost(context).apply { install(AttendanceCoreModule()) }
  /**
   * Tests read its geofences list to see whether arming registered the site.
   */
  private val geofencing = RecordingGeofencingClient()
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L
  /**
   * Filled only by the listener set in setUp, and only while JavaScript observation is switched
   * on.
   */
  private val events = mutableListOf<Map<String, Any?>>()
  /**
   * Matches config's companyId, workerId and privacyContinuationActiveEpisode, so confirmations
   * target the configured episode.
   */
  private val input = mapOf("companyId" to "c1", "workerId" to "w1", "episodeId" to "ep1")

  /**
   * The policy is valid from 24 h before now to 24 h after; interval i1 puts duty d1 on site-1
   * from now − 1 h to now + 1 h, and rule rr1 lets it continue from now + 1 h up to now + 2 h,
   * with confirmation allowed from now − 1 h.
   */
  private fun config(consent: Boolean = true) = mapOf(
    "companyId" to "c1", "workerId" to "w1", "consentEnabled" to consent, "workerContextEpoch" to 1,
    "privacyContinuationActiveEpisode" to "ep1", "expectedFixCadenceMs" to 1,
    "privacyPolicy" to mapOf(
      "version" to 1, "purpose" to "attendance_only", "companyId" to "c1", "workerId" to "w1", "revision" to "r1",
      "issuedAt" to now - 24 * hour, "validUntil" to now + 24 * hour,
      "intervals" to listOf(mapOf("id" to "i1", "projectId" to "site-1", "dutyId" to "d1", "source" to "published_schedule",
        "startTsUtc" to now - hour, "endTsUtc" to now + hour)),
      "continuationRules" to listOf(mapOf("ruleReceiptId" to "rr1", "ruleRevision" to "1", "dutyId" to "d1",
        "projectId" to "site-1", "baseIntervalId" to "i1", "baseEndTsUtc" to now + hour,
        "earliestConfirmationTsUtc" to now - hour, "maxEndTsUtc" to now + 2 * hour)),
    ),
  )

  private fun call(function: String, vararg args: Any?) = host.call("AttendanceCoreModule", function, *args)
  private fun map(function: String, vararg args: Any?) = call(function, *args) as Map<*, *>
  /**
   * Fails the test if the call returns normally; otherwise yields the rejection's message for
   * comparison with a code.
   */
  private fun rejection(function: String, vararg args: Any?) = assertThrows(Rejection::class.java) { call(function, *args) }.message
  /**
   * The second array element is the number 7, not a site object, and the first test expects
   * siteCount 1, so it is not counted.
   */
  private fun store(consent: Boolean = true) = map("storeConfigAndSites", config(consent),
    """[{"siteId":"site-1","outerWakeCircle":{"latitude":44.0,"longitude":26.0,"radiusMeters":300}},7]""")

  /**
   * The condition is checked before each pass; each pass idles the main looper so posted
   * main-thread work can run, then sleeps 10 ms. After 15 s, check throws IllegalStateException
   * naming what was awaited.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(10)
    }
  }

  /**
   * The database is reset first, and the client override is in place before any call that can arm
   * the provider.
   */
  @Before fun setUp() {
    AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
    AndroidKeyStoreStandIn.install()
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    val clients = AttendanceProviderController.Clients(DeviceFusedLocationProviderClient(context), geofencing, RecordingActivityRecognitionClient())
    AttendanceProviderController.clientsOverrideForTests = { clients }
    host.appContext.eventListener = { _, name, body -> if (name == "onAttendancePrivacyChanged") events += body }
  }

  @After fun tearDown() {
    // Off the main thread the request waits, and with it every refresh queued before it.
    thread { AttendanceProviderController.requestRefreshArming(context, "test_end", timeoutMs = 10_000) }.join()
    // Cleared only after the join, so the final refresh still runs with the test clients.
    AttendanceProviderController.clientsOverrideForTests = null
    WorkManagerTestInitHelper.closeWorkDatabase()
  }

  @Test
  fun configAndSitesAreStoredAndPrivacyChangesReachJavaScriptOnlyWhileObserved() {
    // With observation on, storing publishes exactly one event with sensingAllowed true for
    // site-1.
    host.observe("AttendanceCoreModule", "onAttendancePrivacyChanged", true)
    assertEquals(listOf(true, 1), store().let { listOf(it["stored"], it["siteCount"]) })
    assertEquals(listOf(true, "site-1"), events.single().let { listOf(it["sensingAllowed"], it["projectId"]) })
    host.observe("AttendanceCoreModule", "onAttendancePrivacyChanged", false)
    // Storing again with consent off and an unparsable sites string gives siteCount 0, and because
    // observation is off no second event arrives.
    assertEquals(0, map("storeConfigAndSites", config(consent = false), "not json")["siteCount"])
    assertEquals(1, events.size)
  }

  @Test
  fun confirmationTakesOneFixAndIsAcceptedOnlyWithAFocusedActivity() {
    store()
    // A fix at the site centre with 8 m accuracy, stamped with the current wall and elapsed
    // clocks.
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 44.0; longitude = 26.0; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // Without a current activity the module answers verification_unavailable rather than
    // confirming.
    assertEquals("verification_unavailable", map("confirmAttendanceContinuation", input)["reason"])
    host.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    // With a focused activity the confirmation is accepted for site-1; a second one then finds no
    // window left.
    assertEquals(listOf(true, "site-1"), map("confirmAttendanceContinuation", input).let { listOf(it["accepted"], it["projectId"]) })
    assertEquals("no_continuation_window", map("confirmAttendanceContinuation", input)["reason"])
  }

  @Test
  fun healthSnapshotRearmsAnInactiveProviderAndOwnedQueuesReadAndAck() {
    store()
    // Waits for the arming triggered by storing to register one geofence; clearing the list then
    // makes the provider look inactive.
    waitFor("arming") { geofencing.geofences.size == 1 }
    geofencing.geofences.clear()
    // The snapshot reports provider_inactive and asks for a rearm, which registers the geofence
    // again.
    assertEquals(listOf("provider_inactive"), map("getHealthSnapshot")["reasonCodes"])
    waitFor("rearm") { geofencing.geofences.size == 1 }

    // Reads up to 50 diagnostics with a null second argument; the rearm request must be among
    // them.
    @Suppress("UNCHECKED_CAST") val rows = map("readOwnedDiagnostics", 50, null)["rows"] as List<Map<String, Any?>>
    assertTrue(rows.any { it["code"] == "attendance_provider_inactive_recovery_requested" })
    // Acking every id read returns the same count as acked.
    assertEquals(rows.size, map("ackOwnedDiagnostics", rows.map { it["diagnosticId"] }, null)["acked"])
    assertEquals(emptyList<Any>(), map("readOwnedDecisionEvidence", 10, null)["rows"])
    // A blank completion id is rejected with native_owned_queue_completion_ids_invalid.
    assertEquals("native_owned_queue_completion_ids_invalid", rejection("ackOwnedDecisionEvidence", listOf(""), null))
  }

  @Test
  fun identitySigningClockLanguageDiagnosticsAndHostCalls() {
    val keyId = map("deviceIdentity")["keyId"]
    // The signed message comes back as JSON whose keyId equals the device identity's keyId.
    assertEquals(keyId, JSONObject(call("signRecoveryMessage", """["attendance_recovery_point_v1","g1","p1",null,null]""") as String).get("keyId"))
    // A domain other than attendance_recovery_point_v1 is rejected.
    assertEquals("recovery_signature_domain_invalid", rejection("signRecoveryMessage", """["other_v1"]"""))
    // callSync returns the uptime as a Double.
    assertTrue(host.callSync("AttendanceCoreModule", "elapsedRealtime") as Double >= 0.0)
    call("setLanguage", "en")
    assertEquals("Unsupported display language", rejection("setLanguage", "de"))
    // The bridge-ready event is written asynchronously, so the test polls the recent events for
    // it.
    waitFor("bridge event") { (call("getRecentEvents", 10, null) as List<*>).any { (it as Map<*, *>)["event"] == "attendance_core_bridge_ready" } }

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.appContext.currentActivity = activity
    // The next started activity must carry the action that was passed in.
    call("startSettingsScreen", "android.settings.LOCATION_SOURCE_SETTINGS")
    assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    assertEquals(false, call("markAutomationHostReady"))
    // Both probes report the migration guard as blocked.
    for (probe in listOf("active_projection", "pending_outbox")) {
      assertEquals(listOf(true, "blocked"), map("debugProbeMigrationGuard", probe).let { listOf(it["blocked"], it["migrationStatus"]) })
    }
    assertEquals("attendance_forensic_export_disabled", rejection("exportForensicSnapshotToExternalFiles", emptyMap<String, Any?>()))
  }

  @Test
  fun recoveryGrantIsConfiguredAndItsCallsReachTheRecoveryStore() {
    // The recovery owner scope includes the install key id from deviceIdentity.
    val owner = mapOf("companyId" to "c1", "workerId" to "w1", "installKeyId" to map("deviceIdentity")["keyId"])
    // A 2048-bit RSA public key in SPKI form; it is sent Base64 encoded with its hash as the
    // fingerprint.
    val spki = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded
    // An empty JSON object lacks the required fields and is rejected with recovery_config_fields.
    assertEquals("recovery_config_fields", rejection("recoveryUploadConfigure", "{}"))
    call("recoveryUploadConfigure", JSONObject(owner + mapOf("grantId" to "g1", "expiresAt" to now + hour,
      "backendUrl" to AttendanceRecoveryHttpTransport.BACKEND_URL, "publicKeySpki" to Base64.encodeToString(spki, Base64.NO_WRAP),
      "keyVersion" to "k1", "keyFingerprint" to AttendanceRecoveryPack.hash(spki))).toString())
    assertEquals("scheduled", JSONObject(call("recoveryUploadRequestSync", JSONObject(owner).toString()) as String)["status"])
    val exchange = JSONObject(owner + mapOf("projectIds" to listOf("p2", "p1"), "afterProjectId" to "")).toString()
    // Project ids sent as ["p2","p1"] come back sorted as ["p1","p2"].
    assertEquals("[\"p1\",\"p2\"]", JSONObject(call("recoveryInventoryExchange", exchange) as String).getJSONArray("projectIds").toString())
    val cursor = JSONObject(owner + mapOf("projectId" to "p1", "source" to "offline_v2", "epoch" to "e1")).toString()
    // A project with no uploads yet has afterSequence 0.
    assertEquals(0, JSONObject(call("recoveryUploadCursor", cursor) as String)["afterSequence"])
    assertEquals("waiting", JSONObject(call("recoveryDraftsBeginVerified", JSONObject(owner + mapOf("projectId" to "p1", "source" to "offline_v2",
      "epoch" to "e1", "draftId" to "d1", "expectedEpoch" to "e1", "expectedSequence" to 1)).toString()) as String)["phase"])
    // A seal request carrying only draftId is rejected with recovery_draft_fields.
    assertEquals("recovery_draft_fields", rejection("recoveryDraftsSeal", """{"draftId":"d1"}"""))
    // Clearing the grant disables uploads, and the install points status then reads disabled too.
    assertEquals("""{"status":"disabled"}""", call("recoveryUploadClear"))
    assertEquals("disabled", JSONObject(call("recoveryInstallPointsStatus") as String)["status"])
  }

  @Test
  fun syncIsRegisteredAndTheHeadlessTaskCompletesTheImmediateWork() {
    // Registration is confirmed both by the result and by the separate status query.
    assertEquals(true, map("registerPeriodicSync", 900)["registered"])
    assertEquals(true, map("isPeriodicSyncRegistered")["registered"])
    // The headless task stands in for JavaScript: it completes the work named in the task data
    // with success, then finishes.
    HeadlessJsTaskService.tasks[AttendanceSyncHeadlessService.TASK_NAME] = { task, finish ->
      call("completeSyncWork", task.data.toHashMap()["workId"], "success")
      finish()
    }
    call("requestImmediateSync", "manual")
    val workManager = WorkManager.getInstance(context)
    // The immediate sync is enqueued as unique work; exactly one entry is expected under that
    // name.
    val work = workManager.getWorkInfosForUniqueWork("attendance_core_immediate_sync_network").get().single().id
    // Marking all constraints met lets the worker run, and it starts the headless service.
    WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work)
    waitFor("headless service start") { shadowOf(context).peekNextStartedService()?.component?.className == AttendanceSyncHeadlessService::class.java.name }
    // The service is created from the intent the worker started, which runs the registered task.
    Robolectric.buildService(AttendanceSyncHeadlessService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
    waitFor("sync work") { workManager.getWorkInfoById(work).get()?.state == WorkInfo.State.SUCCEEDED }
    // Tasks are cleared so later tests don't inherit this handler.
    HeadlessJsTaskService.tasks.clear()
    assertEquals(false, map("unregisterPeriodicSync")["registered"])
  }
}
