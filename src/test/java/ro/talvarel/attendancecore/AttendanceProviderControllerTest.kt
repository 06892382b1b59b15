/*
 * Exercises the attendance provider controller end to end under Robolectric. Stored config and
 * sites feed a refresh that registers geofences, requests activity transitions, enqueues
 * resilience work and schedules a rearm-floor alarm. Each test then drives receivers, simulated
 * fixes and alarm intents and checks the SQLite tables, notifications and started services. setUp
 * resets the database helper, grants location and activity permissions, installs a synchronous
 * WorkManager and points the controller's client lookup at the recording clients. Results arrive
 * on background threads and the main looper, so most checks poll through waitFor.
 */
package ro.talvarel.attendancecore

import android.Manifest
import android.app.AlarmManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.HeadlessJsTaskService
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.standin.DeviceFusedLocationProviderClient
import com.google.android.gms.location.standin.RecordingActivityRecognitionClient
import com.google.android.gms.location.standin.RecordingGeofencingClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import ro.talvarel.host.ModuleHost

@RunWith(RobolectricTestRunner::class)
class AttendanceProviderControllerTest {
  private val context = ApplicationProvider.getApplicationContext<Application>()
  /**
   * now is read once per test instance, so every config() call shares the same window: a policy
   * valid 24 h either side and an interval valid 1 h either side, which covers any refresh in a
   * test that ends within the hour.
   */
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L
  /**
   * These are the same objects the client override hands to the controller, so assertions read
   * exactly what the controller registered through them.
   */
  private val geofencing = RecordingGeofencingClient()
  private val recognition = RecordingActivityRecognitionClient()
  /**
   * The lazy fields are first opened from a test body or helper, which runs after setUp has reset
   * the database helper's instance.
   */
  private val repo by lazy { AttendanceCoreRepository(context) }
  private val db by lazy { AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase }
  private val activityDb by lazy { ActivityRecognitionCoreDatabaseHelper.getInstance(context).writableDatabase }

  /**
   * Builds worker w1 of company c1 with a single published-schedule interval for site-0. Passing
   * consent = false keeps every other key and is how a refresh is made to disarm.
   */
  private fun config(consent: Boolean = true) = mapOf(
    "companyId" to "c1", "workerId" to "w1", "consentEnabled" to consent, "workerContextEpoch" to 1,
    "privacyPolicy" to mapOf(
      "version" to 1, "purpose" to "attendance_only", "companyId" to "c1", "workerId" to "w1", "revision" to "r1",
      "issuedAt" to now - 24 * hour, "validUntil" to now + 24 * hour,
      "intervals" to listOf(mapOf("id" to "i1", "projectId" to "site-0", "dutyId" to "d1", "source" to "published_schedule",
        "startTsUtc" to now - hour, "endTsUtc" to now + hour)),
    ),
  )

  /**
   * Returns site-0 to site-(count-1), each a 300 m circle at longitude 26.0, with latitude stepped
   * by 0.01 degree. For example, sites(3) gives 44.0, 44.01 and 44.02. site-0 at 44.0 is where
   * fix(44.0) lands and the site the geofence intent names.
   */
  private fun sites(count: Int) = (0 until count).map {
    mapOf("siteId" to "site-$it", "outerWakeCircle" to mapOf("latitude" to 44.0 + it / 100.0, "longitude" to 26.0, "radiusMeters" to 300))
  }

  /**
   * Only fits one-cell queries such as SELECT COUNT(*), since it returns the first column of the
   * first row as a long.
   */
  private fun count(sql: String) = db.compileStatement(sql).simpleQueryForLong()

  /**
   * Idles the main looper between checks so posted work and broadcasts are delivered, and fails
   * with the label after 15 s. The condition may have side effects: the burst helpers feed one fix
   * per poll through it.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(10)
    }
  }

  // Off the main thread, as the provider executor and receivers call it; waits for the refresh.
  private fun refresh() = thread { AttendanceProviderController.requestRefreshArming(context, "test", timeoutMs = 10_000) }.join()

  // Fixes are spaced in elapsed time, as the location manager delivers no faster than the request's interval.
  private fun fix(latitude: Double, time: Long = System.currentTimeMillis(), afterMs: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
    this.latitude = latitude; longitude = 26.0; accuracy = 8f; this.time = time
    // Puts the fix afterMs ahead on the elapsed clock, converted from ms to ns, while time keeps
    // the wall-clock value passed in. For example, afterMs = 61_000 adds 61_000_000_000 ns.
    elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + afterMs) * 1_000_000L
  }

  /**
   * Hands each location, in argument order, to the shadow LocationManager.
   */
  private fun simulate(vararg locations: Location) =
    locations.forEach { shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(it) }

  @Before
  fun setUp() {
    AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.ACTIVITY_RECOGNITION)
    // A SynchronousExecutor runs enqueued work on the enqueuing thread, so unique work from a
    // refresh is visible as soon as refresh() returns.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    val fused = DeviceFusedLocationProviderClient(context)
    // The override is a factory, so each lookup builds a new Clients around the same fused,
    // geofencing and recognition objects.
    AttendanceProviderController.clientsOverrideForTests = { AttendanceProviderController.Clients(fused, geofencing, recognition) }
  }

  @After
  fun tearDown() {
    // The closing refresh runs while the override still points at the recording clients and before
    // the work database closes; swapping these steps would leave that refresh without either.
    refresh()
    AttendanceProviderController.clientsOverrideForTests = null
    WorkManagerTestInitHelper.closeWorkDatabase()
  }

  @Test
  fun refreshRegistersTopRankedGeofencesAndDisarmsWithoutSensing() {
    repo.storeConfigAndSites(config(), sites(101))
    refresh()
    assertEquals(100, geofencing.geofences.size)
    assertNotNull(recognition.transitionRequest)
    assertTrue(count("SELECT COUNT(*) FROM attendance_diagnostics_log WHERE code = 'attendance_provider_armed' AND payload_json LIKE '%lastArmReason%'") > 0)
    // Robolectric registers the manifest's receiver too; the second is the project's runtime one.
    assertEquals(2, shadowOf(context).registeredReceivers.count { it.broadcastReceiver is AttendanceProvidersChangedReceiver })
    assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("attendance_resilience_net").get().size)
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    // The floor alarm is identified by the action of its PendingIntent's saved intent, not by
    // trigger time.
    assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == AttendanceProviderController.ACTION_REARM_FLOOR })

    repo.storeConfigAndSites(config(consent = false), sites(3))
    refresh()
    assertEquals(0, geofencing.geofences.size)
    assertNull(recognition.transitionRequest)
  }

  @Test
  fun bootAndSystemBroadcastsRecoverAndRearm() {
    repo.storeConfigAndSites(config(), sites(2))
    refresh()
    val marker = context.createDeviceProtectedStorageContext().getSharedPreferences("attendance_direct_boot_recovery", Context.MODE_PRIVATE)
    AttendanceBootReceiver().onReceive(context, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
    assertTrue(marker.getBoolean("pending_unlock_recovery", false))
    // Clearing the recorded geofences makes a later size of 2 proof that this broadcast
    // re-registered them.
    geofencing.geofences.clear()
    AttendanceBootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
    waitFor("boot recovery") { geofencing.geofences.size == 2 && !marker.getBoolean("pending_unlock_recovery", false) }

    for (action in listOf(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, LocationManager.PROVIDERS_CHANGED_ACTION)) {
      geofencing.geofences.clear()
      // setPackage limits delivery to this app's own receivers.
      context.sendBroadcast(Intent(action).setPackage(context.packageName))
      waitFor(action) { geofencing.geofences.size == 2 }
    }
  }

  @Test
  fun geofenceBurstRecordsFixesAndRecognitionIntentsReachIngestion() {
    repo.storeConfigAndSites(config(), sites(1))
    refresh()
    AttendanceGeofenceReceiver().onReceive(context, geofence(Geofence.GEOFENCE_TRANSITION_ENTER))
    waitFor("burst fixes") {
      // burstGap only grows and is shared with transition(), so each fed fix lies 2 s further
      // along the elapsed clock than the one before: 2_000, 4_000, 6_000 ms and so on.
      burstGap += 2_000
      simulate(fix(44.5, afterMs = burstGap))
      count("SELECT COUNT(*) FROM attendance_event_log WHERE event_type = 'PROVIDER_LOCATION_SNAPSHOT'") >= 2L
    }

    val activities = ActivityRecognitionCoreRepository(context)
    activities.configureRecognitionProfile(mapOf("trackingConsentGranted" to true, "nativeTransitionBridgeEnabled" to true,
      "backgroundClassifierEnabled" to true), emptyList(), emptyList())
    assertEquals(true, activities.startRecognitionSession(mapOf("sessionId" to "s1", "companyId" to "c1", "workerId" to "w1", "projectId" to "site-0"))["started"])
    val transition = Intent()
    SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(ActivityTransitionEvent(DetectedActivity.WALKING,
      ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()))), transition,
      "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
    AttendanceActivityTransitionReceiver().onReceive(context, transition)
    // Ingestion does not finish inside onReceive, so the live state is polled until its source
    // names the transition path.
    waitFor("transition ingestion") { activities.getLiveActivityState()["classificationSource"] == "android_activity_transition" }
    assertEquals("walking", AttendanceProviderController.locationProofMotionState)
    val exit = Intent()
    SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(ActivityTransitionEvent(DetectedActivity.RUNNING,
      ActivityTransition.ACTIVITY_TRANSITION_EXIT, SystemClock.elapsedRealtimeNanos()))), exit,
      "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
    // A RUNNING exit goes straight to the controller. coarseActivity staying "walking" shows this
    // exit leaves the state from the WALKING enter in place.
    AttendanceProviderController.handleActivityTransitionIntent(context, exit)
    assertEquals("walking", activities.getLiveActivityState()["coarseActivity"])

    val result = Intent()
    SafeParcelableSerializer.serializeToIntentExtra(ActivityRecognitionResult(DetectedActivity(DetectedActivity.IN_VEHICLE, 90),
      System.currentTimeMillis(), SystemClock.elapsedRealtime()), result, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
    // With the classifier not yet armed, a 90-confidence IN_VEHICLE result leaves coarseActivity
    // at "walking".
    AttendanceProviderController.handleActivityResultIntent(context, result)
    assertEquals("walking", activities.getLiveActivityState()["coarseActivity"])
    val host = ModuleHost(context).apply { install(ActivityRecognitionCoreModule()) }
    // Arming through the module's setBackgroundClassifier call makes the recording client hold an
    // activity update request, after which the same result intent is classified.
    assertEquals(mapOf("armed" to true), host.call("ActivityRecognitionCoreModule", "setBackgroundClassifier", true))
    assertNotNull(recognition.activityUpdates)
    AttendanceProviderController.handleActivityResultIntent(context, result)
    assertEquals("android_activity_recognition", (host.call("ActivityRecognitionCoreModule", "getLiveActivityState") as Map<*, *>)["classificationSource"])
    AttendanceProviderController.setBackgroundClassifierArmed(context, false)
    assertNull(recognition.activityUpdates)
  }

  @Test
  fun rearmFloorAlarmRearmsAndDeniedForegroundStartSchedulesIt() {
    repo.storeConfigAndSites(config(), sites(2))
    refresh()
    val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    alarms.scheduledAlarms.toList().forEach { context.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
    Robolectric.buildService(DeniedLocationService::class.java).create()
    val floor = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == AttendanceProviderController.ACTION_REARM_FLOOR }
    geofencing.geofences.clear()
    AttendanceAlarmReceiver().onReceive(context, shadowOf(floor.operation).savedIntent)
    waitFor("rearm") { geofencing.geofences.size == 2 }
  }

  @Test
  fun activeSessionPinsTheServiceAndWritesProofsOldestFirst() {
    repo.storeConfigAndSites(config(), sites(1))
    db.insertOrThrow("attendance_session_projection", null, ContentValues().apply {
      put("projection_id", 1); put("company_id", "c1"); put("updated_at", now)
      put("active_session_json", """{"workerId":"w1","projectId":"site-0","sessionId":"s1"}""")
    })
    refresh()
    assertEquals(AttendanceCoreLocationService.ACTION_PIN_ACTIVE_SESSION, shadowOf(context).peekNextStartedService()?.action)
    val t = System.currentTimeMillis()
    // The first fix has wall time t − 2000 and no elapsed offset. The second has t − 1000 and lies
    // 61 s later on the elapsed clock, so the rows read back in rowid order as [t − 2000, t −
    // 1000].
    simulate(fix(44.0, t - 2_000), fix(44.0, t - 1_000, afterMs = 61_000))
    waitFor("proof samples") { count("SELECT COUNT(*) FROM attendance_location_proof_outbox") == 2L }
    val times = db.rawQuery("SELECT recorded_at FROM attendance_location_proof_outbox ORDER BY rowid", null).use {
      buildList { while (it.moveToNext()) add(it.getLong(0)) }
    }
    assertEquals(listOf(t - 2_000, t - 1_000), times)

    // A batch queued under an older generation is dropped.
    val stale = LocationProofCallback(AttendanceProviderController.locationProofGeneration - 1, context, repo.sensingGenerationKey())
    stale.onLocationResult(com.google.android.gms.location.LocationResult.create(listOf(fix(44.0, t))))
    // Waits for a task queued on the proof write executor after the stale callback before the
    // outbox is counted again.
    CountDownLatch(1).also { done -> AttendanceProviderController.locationProofWriteExecutor.execute { done.countDown() } }.await()
    assertEquals(2L, count("SELECT COUNT(*) FROM attendance_location_proof_outbox"))
  }

  @Test
  fun syncWorkerEndsAsTheHeadlessTaskCompletesAndResilienceRetiresEvidence() {
    // Swaps setUp's synchronous WorkManager for a background thread, so the sync worker can run
    // while the test starts the headless service and polls for the result.
    WorkManagerTestInitHelper.closeWorkDatabase()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    val workManager = WorkManager.getInstance(context)
    for ((status, expected) in listOf("success" to WorkInfo.State.SUCCEEDED, "failure" to WorkInfo.State.FAILED)) {
      // The registered task reports completion for the workId in its data, then calls finish. The
      // expected work state follows the status passed, so "success" gives SUCCEEDED and "failure"
      // gives FAILED.
      HeadlessJsTaskService.tasks[AttendanceSyncHeadlessService.TASK_NAME] = { config, finish ->
        AttendanceSyncCompletionRegistry.complete(config.data.toHashMap()["workId"] as String, status, null)
        finish()
      }
      val request = OneTimeWorkRequestBuilder<AttendanceSyncWorker>().build()
      workManager.enqueue(request)
      waitFor("headless service start") { shadowOf(context).peekNextStartedService()?.component?.className == AttendanceSyncHeadlessService::class.java.name }
      val intent = shadowOf(context).nextStartedService
      // Creating the service and sending startCommand with startId 1 runs the headless task for
      // the intent the worker started.
      Robolectric.buildService(AttendanceSyncHeadlessService::class.java, intent).create().startCommand(0, 1)
      waitFor("sync work $status") { workManager.getWorkInfoById(request.id).get()?.state == expected }
    }
    HeadlessJsTaskService.tasks.clear()
    // A start the platform refuses is retried and leaves the headless wake lock released.
    Robolectric.buildService(AttendanceSyncHeadlessService::class.java).create().destroy()
    // getApplicationContext returns the wrapper itself, so code that switches to the application
    // context still reaches the throwing startForegroundService.
    val refusing = object : ContextWrapper(context) {
      override fun getApplicationContext() = this
      override fun startForegroundService(service: Intent) = throw ForegroundServiceStartNotAllowedException("background")
    }
    assertEquals(ListenableWorker.Result.retry(), TestWorkerBuilder<AttendanceSyncWorker>(refusing, Executors.newSingleThreadExecutor()).build().doWork())
    // Also passes when no wake lock was ever created, since the null-safe call then yields null.
    assertNotEquals(true, ShadowPowerManager.getLatestWakeLock()?.isHeld)

    // expired is 31 days back and raw_expires_at_utc is expired + 30 days, so both rows' retention
    // ran out one day before the run.
    val expired = System.currentTimeMillis() - 31 * 24 * hour
    db.insertOrThrow("attendance_location_proof_outbox", null, ContentValues().apply {
      put("sample_id", "old"); put("company_id", "c1"); put("worker_id", "w1"); put("project_id", "p"); put("recorded_at", expired)
      put("latitude", 44.0); put("longitude", 26.0); put("is_mocked", 0); put("mock_state", "genuine"); put("created_at", expired)
      put("raw_retention_version", 1); put("raw_capture_elapsed_ms", 0); put("raw_expires_at_utc", expired + 30 * 24 * hour)
    })
    activityDb.insertOrThrow("activity_recognition_sync_outbox", null, ContentValues().apply {
      put("outbox_id", "old"); put("company_id", "c1"); put("payload_kind", "segment"); put("payload_json", "{}"); put("state", "pending")
      put("created_at", expired); put("updated_at", expired)
      put("raw_retention_version", 1); put("raw_capture_elapsed_ms", 0); put("raw_expires_at_utc", expired + 30 * 24 * hour)
    })
    val resilience = OneTimeWorkRequestBuilder<AttendanceResilienceWorker>().build()
    workManager.enqueue(resilience)
    waitFor("resilience run") { workManager.getWorkInfoById(resilience.id).get()?.state == WorkInfo.State.SUCCEEDED }
    assertEquals(0L, count("SELECT COUNT(*) FROM attendance_location_proof_outbox"))
    assertEquals("retention_expired", activityDb.compileStatement("SELECT state FROM activity_recognition_sync_outbox WHERE outbox_id = 'old'").simpleQueryForString())
  }

  /**
   * Builds a geofence event intent: the transition type plus a list holding one marshalled site-0
   * geofence at 44.0, 26.0 with a 300 m radius, matching sites(1).
   */
  private fun geofence(transition: Int) = Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
    .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(Parcel.obtain().apply {
      (Geofence.Builder().setRequestId("site-0").setCircularRegion(44.0, 26.0, 300f).setExpirationDuration(Geofence.NEVER_EXPIRE)
        .setTransitionTypes(transition).build() as android.os.Parcelable).writeToParcel(this, 0)
    }.marshall()))

  /**
   * JUnit builds a new test instance for each test, so burstGap starts at 0 in every test.
   */
  private var burstGap = 0L

  // A geofence transition as Android delivers it, then the burst's fix through the location stand-in, given until
  // the burst has registered it and decided.
  private fun transition(transition: Int, latitude: Double, accuracy: Float = 8f) {
    val finished = "SELECT COUNT(*) FROM attendance_diagnostics_log WHERE code = 'attendance_location_burst_finished'"
    val bursts = count(finished)
    // The 60 s jump per transition keeps each burst's first fix at least 62 s after the previous
    // burst's last one. For example, a last fix at 10_000 ms puts the next burst's first fix at
    // 72_000 ms.
    burstGap += 60_000
    AttendanceGeofenceReceiver().onReceive(context, geofence(transition))
    waitFor("burst decision") {
      burstGap += 2_000
      simulate(fix(latitude, afterMs = burstGap).apply { this.accuracy = accuracy })
      // The wait ends once the finished-burst count exceeds the count taken before the intent,
      // that is, after one more burst has decided.
      count(finished) > bursts
    }
  }

  /**
   * Matches only a notification posted under this tag with id tag.hashCode().
   */
  private fun notified(tag: String) = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(tag, tag.hashCode()) != null

  // The decision-deadline alarm as AlarmManager would deliver it.
  private fun deadlineAlarm() {
    // Takes the latest scheduled deadline alarm and returns without effect when none is scheduled.
    val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
      .lastOrNull { shadowOf(it.operation).savedIntent.action == AttendanceProviderController.ACTION_DECISION_DEADLINE } ?: return
    val refreshes = count("SELECT COUNT(*) FROM attendance_diagnostics_log WHERE code LIKE 'attendance_provider_%'")
    AttendanceAlarmReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
    // Waits for one more attendance_provider_ diagnostics row as the sign that the alarm was
    // handled.
    waitFor("deadline handled") { count("SELECT COUNT(*) FROM attendance_diagnostics_log WHERE code LIKE 'attendance_provider_%'") > refreshes }
  }

  /**
   * Returns [sync outbox rows, decision evidence rows, committed event log rows]. For example, [1,
   * 1, 1] after one check-in and [2, 2, 2] once a check-out follows.
   */
  private fun decisions() = listOf(count("SELECT COUNT(*) FROM attendance_sync_outbox"), count("SELECT COUNT(*) FROM attendance_decision_evidence"),
    count("SELECT COUNT(*) FROM attendance_event_log WHERE committed_at IS NOT NULL"))

  private fun evidence(type: String) = db.rawQuery("SELECT confidence_class, geometry_result_json FROM attendance_decision_evidence WHERE event_type = ?",
    arrayOf(type)).use { it.moveToFirst(); it.getString(0) to ActivityRecognitionJson.parseJsonMap(it.getString(1))["fixConfidence"] }

  @Test
  fun enterPastTheDeadlineChecksInAndExitPastItChecksOut() {
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    repo.storeConfigAndSites(config() + mapOf("enterDwellMs" to 0, "exitDwellMs" to 0), sites(1))
    refresh()
    transition(Geofence.GEOFENCE_TRANSITION_ENTER, 44.0, accuracy = 80f)
    assertTrue(notified("enter:site-0"))
    deadlineAlarm()
    assertEquals(listOf(1L, 1L, 1L), decisions())
    assertEquals("active_session", repo.armingEligibilityState)
    assertTrue(notified("checkin:site-0"))
    assertEquals("weak_confirmed" to mapOf("class" to "weak_confirmed", "factors" to listOf("accuracy_gt_threshold")), evidence("CHECK_IN"))
    assertEquals(1L, count("SELECT COUNT(*) FROM attendance_recovery_native_changes_v1"))
    // Drains every started service intent until nextStartedService returns null.
    val started = generateSequence { shadowOf(context).nextStartedService }.map { it.action }.toList()
    assertTrue(AttendanceCoreLocationService.ACTION_PIN_ACTIVE_SESSION in started)
    assertEquals(1L, count("SELECT COUNT(*) FROM attendance_decision_evidence WHERE candidate_list_json LIKE '[{\"siteId\":\"site-0\"%'"))

    // Check-out evidence starts at the exit, whatever the enter dwell.
    repo.storeConfigAndSites(config() + mapOf("enterDwellMs" to 3_600_000, "exitDwellMs" to 0), sites(1))
    transition(Geofence.GEOFENCE_TRANSITION_EXIT, 44.004)
    assertTrue(notified("pending_exit:site-0"))
    deadlineAlarm()
    assertEquals(listOf(2L, 2L, 2L), decisions())
    assertEquals("strong_fresh" to mapOf("class" to "strong_fresh", "factors" to emptyList<String>()), evidence("CHECK_OUT"))
    // Checks that the check-out was decided within 60 s of its start, even though enterDwellMs is
    // now an hour.
    assertEquals(1L, count("SELECT COUNT(*) FROM attendance_decision_evidence WHERE event_type = 'CHECK_OUT' AND decided_at - started_at < 60000"))
    assertTrue(notified("checkout:site-0"))
    assertEquals(AttendanceCoreLocationService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
  }

  @Test
  fun leavingBeforeTheDeadlineCommitsNothingAndReturningCancelsAPendingExit() {
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    repo.storeConfigAndSites(config() + mapOf("enterDwellMs" to 0, "exitDwellMs" to 0), sites(1))
    refresh()
    transition(Geofence.GEOFENCE_TRANSITION_ENTER, 44.0)
    transition(Geofence.GEOFENCE_TRANSITION_EXIT, 44.004)
    assertTrue(!notified("enter:site-0"))
    deadlineAlarm()
    assertEquals(listOf(0L, 0L, 0L), decisions())

    // Writing the projection row directly gives the controller an active session without a
    // committed check-in.
    db.insertOrThrow("attendance_session_projection", null, ContentValues().apply {
      put("projection_id", 1); put("company_id", "c1"); put("updated_at", now)
      put("active_session_json", """{"workerId":"w1","projectId":"site-0","sessionId":"s1"}""")
    })
    transition(Geofence.GEOFENCE_TRANSITION_EXIT, 44.004)
    assertTrue(notified("pending_exit:site-0"))
    transition(Geofence.GEOFENCE_TRANSITION_ENTER, 44.0)
    assertTrue(!notified("pending_exit:site-0"))
    deadlineAlarm()
    assertEquals(listOf(0L, 0L, 0L), decisions())
    assertEquals("active_session", repo.armingEligibilityState)
  }
}

/** A location service whose foreground start the system refuses. */
class DeniedLocationService : AttendanceCoreLocationService() {
  /**
   * Throwing here sends the service down its denied-foreground path, which the rearm test shows
   * schedules the floor alarm.
   */
  override fun performStartForeground() = throw IllegalStateException("foreground_start_denied")
}
