/*
 * Robolectric tests call AttendanceCoreRepository directly and check its answers against rows read
 * from its SQLite tables. The database helper is reset before each test, and repo and db are lazy,
 * so both are first built after that reset. Rows are inserted by hand where a test needs a session
 * or raw evidence, and results are read back with raw SQL. The tests cover config and site
 * storage, continuation confirmation, location proof, health snapshots, the owned diagnostics
 * queue, ranking of matches and wake circles, retention of raw evidence, and activity recognition
 * on the same database.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch
import ro.talvarel.attendancecore.AttendanceOwnedProofQueues.Kind

@RunWith(RobolectricTestRunner::class)
class AttendanceCoreRepositoryTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L
  private val repo by lazy { AttendanceCoreRepository(context) }
  private val db by lazy { AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase }

  private fun config(consent: Boolean = true) = mapOf(
    "companyId" to "c1", "workerId" to "w1", "consentEnabled" to consent, "workerContextEpoch" to 1,
    "privacyContinuationActiveEpisode" to "ep1",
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

  /**
   * A 300 m outer wake circle at the given latitude and longitude 26.0; priority may be null.
   */
  private fun site(id: String, latitude: Double, priority: Int? = null) = mapOf(
    "siteId" to id, "assignedPriority" to priority,
    "outerWakeCircle" to mapOf("latitude" to latitude, "longitude" to 26.0, "radiusMeters" to 300),
  )

  /**
   * By default a fix at the centre of site-1 with 10 m accuracy, stamped now.
   */
  private fun fix(latitude: Double = 44.0, accuracy: Float = 10f, time: Long = now) =
    Location("gps").apply { this.latitude = latitude; longitude = 26.0; this.accuracy = accuracy; this.time = time }

  private fun store(config: Map<String, Any?> = config(), sites: List<Map<String, Any?>> = listOf(site("site-1", 44.0))) =
    repo.storeConfigAndSites(config, sites)

  private fun count(sql: String) = db.compileStatement(sql).simpleQueryForLong()

  /**
   * Projection row 1 holds an active session s1 for w1 at site-1; with it present the arming state
   * becomes active_session.
   */
  private fun startSession() = db.insertOrThrow("attendance_session_projection", null, ContentValues().apply {
    put("projection_id", 1); put("company_id", "c1"); put("updated_at", now - hour)
    put("active_session_json", """{"workerId":"w1","projectId":"site-1","sessionId":"s1"}""")
  })

  @Before fun reset() = AttendanceCoreDatabaseHelper.resetInstanceForTests(context)

  @Test
  fun storedConfigAndSitesShapeContinuationSensingAndArming() {
    // Captures arming state, sensing permission and continuation eligibility in one list for
    // comparison.
    fun shape() = listOf(repo.armingEligibilityState, repo.isSensingAllowed(), repo.getAttendanceContinuationState()["eligible"])
    assertEquals(listOf("no_sites", false, false), shape())
    val published = mutableListOf<Map<String, Any?>>()
    val listener: (Map<String, Any?>) -> Unit = { published += it }
    AttendancePrivacyEvents.add(listener)
    // The second site has no siteId, so only one of the two is stored.
    assertEquals(1, store(sites = listOf(site("site-1", 44.0), mapOf("name" to "no id")))["siteCount"])
    AttendancePrivacyEvents.remove(listener)
    assertEquals(true, published.single()["sensingAllowed"])
    assertEquals(listOf("shadow", true, true), shape())
    // The key is a SHA-256 form and stays the same across calls while nothing changes.
    assertTrue(repo.sensingGenerationKey().startsWith("sha256:"))
    assertEquals(repo.sensingGenerationKey(), repo.sensingGenerationKey())
    val state = repo.getAttendanceContinuationState()
    assertEquals(listOf("c1", "w1", "ep1", "site-1"), listOf("companyId", "workerId", "episodeId", "projectId").map { state[it] })

    // A duty stop with a blank currentWorkerId names workerId and blocks only the stopped duty.
    @Suppress("UNCHECKED_CAST") val policy = config()["privacyPolicy"] as Map<String, Any?>
    val intervals = policy["intervals"] as List<Map<String, Any?>>
    // Adds interval i2 for duty d2 by copying i1 with a new id and duty.
    val twoDuties = config() + mapOf("currentWorkerId" to " ",
      "privacyPolicy" to policy + ("intervals" to intervals + (intervals[0] + mapOf("id" to "i2", "dutyId" to "d2"))))
    val stop = AttendancePrivacyPolicy.dutyStop(twoDuties, now)
    // With the stop applied, the interval chosen at now belongs to d2, so only d1 is blocked.
    assertEquals("d2", AttendancePrivacyPolicy.interval(twoDuties + ("privacyDutyStop" to stop), now)?.dutyId)

    // Turning consent off makes the state ineligible, sets the key to none and gives
    // consent_required as the reason.
    store(config(consent = false))
    assertEquals(listOf("ineligible", false, false), shape())
    assertEquals("none", repo.sensingGenerationKey())
    assertEquals("consent_required", repo.getAttendanceContinuationState()["reason"])
  }

  @Test
  fun continuationIsConfirmedOnceAndRefusedWhenNotEligible() {
    store()
    val key = repo.sensingGenerationKey()
    val input = mapOf("companyId" to "c1", "workerId" to "w1", "episodeId" to "ep1")
    fun reason(location: Location, with: Map<String, Any?> = input) = repo.confirmAttendanceContinuation(with, location)["reason"]
    // 500 m accuracy is too coarse and gives location_inaccurate.
    assertEquals("location_inaccurate", reason(fix(accuracy = 500f)))
    // A fix one hour old is stale.
    assertEquals("location_stale", reason(fix(time = now - hour)))
    // One degree of latitude north is about 111 km, far outside the 300 m circle.
    assertEquals("location_outside_site", reason(fix(latitude = 45.0)))
    assertEquals("scope_changed", reason(fix(), input + ("workerId" to "w2")))
    // None of the rejected attempts wrote an outbox row.
    assertEquals(0L, count("SELECT COUNT(*) FROM attendance_sync_outbox"))

    val accepted = repo.confirmAttendanceContinuation(input + ("operationId" to "op1"), fix())
    assertEquals(listOf(true, "op1", "site-1"), listOf(accepted["accepted"], accepted["operationId"], accepted["projectId"]))
    val payload = db.rawQuery("SELECT payload_json, state FROM attendance_sync_outbox", null).use {
      it.moveToFirst(); assertEquals("pending", it.getString(1)); ActivityRecognitionJson.parseJsonMap(it.getString(0))
    }
    // The outbox payload is keyed by the operation id and carries integrity sequence 1; one
    // recovery change row is also written.
    assertEquals(listOf("duty-continuation:op1", 1L), listOf(payload["idempotencyKey"], (payload["integritySequence"] as Number).toLong()))
    assertEquals(1L, count("SELECT COUNT(*) FROM attendance_recovery_native_changes_v1"))
    // Accepting changes the sensing generation key.
    assertNotEquals(key, repo.sensingGenerationKey())

    // A new confirmation without an operation id finds the window already used, while repeating
    // op1 is answered as a replay.
    assertEquals("no_continuation_window", reason(fix()))
    assertEquals(true, repo.confirmAttendanceContinuation(input + ("operationId" to "op1"), fix())["replayed"])
    // Storing the config again leaves continuation ineligible and does not add a second outbox
    // row.
    store()
    assertEquals(false, repo.getAttendanceContinuationState()["eligible"])
    assertEquals(1L, count("SELECT COUNT(*) FROM attendance_sync_outbox"))
  }

  @Test
  fun locationProofIsStoredForTheActiveSessionAndSkippedWithoutOne() {
    store()
    val key = repo.sensingGenerationKey()
    // Without an active session no proof is stored.
    assertEquals(false, repo.recordLocationProofSample(fix(), "walking", key))
    startSession()
    assertEquals("active_session", repo.armingEligibilityState)
    // A sample tied to an older generation key is refused.
    assertEquals(false, repo.recordLocationProofSample(fix(), "walking", "sha256:older"))
    assertEquals(true, repo.recordLocationProofSample(fix(), "walking", key))
    // The same fix again is refused, and so is one stamped two hours ahead.
    assertEquals(false, repo.recordLocationProofSample(fix(), "walking", key))
    assertEquals(false, repo.recordLocationProofSample(fix(time = now + 2 * hour), "walking", key))
    db.rawQuery("SELECT project_id, session_id, mock_state, motion_state, raw_retention_version FROM attendance_location_proof_outbox", null).use {
      assertEquals(1, it.count); it.moveToFirst()
      // The integer retention version reads back as the string "1", showing the row was stamped at
      // capture.
      assertEquals(listOf("site-1", "s1", "genuine", "walking", "1"), (0..4).map(it::getString))
    }
  }

  @Test
  fun healthSnapshotReportsProviderInactiveForAnArmedStateWithoutRecentFixes() {
    store()
    startSession()
    // Ages the stored config by an hour; with no proof sample yet, the snapshot reports
    // provider_inactive.
    db.execSQL("UPDATE attendance_config_snapshot SET updated_at = ?", arrayOf(now - hour))
    val silent = repo.getHealthSnapshot()
    assertEquals(listOf("active_session", listOf("provider_inactive")), listOf(silent["armingEligibilityState"], silent["reasonCodes"]))
    // The snapshot is also persisted, with its reason code in the JSON.
    assertEquals(1L, count("SELECT COUNT(*) FROM attendance_health_snapshot WHERE snapshot_json LIKE '%provider_inactive%'"))
    // One proof sample is enough to clear the reason.
    repo.recordLocationProofSample(fix(), null, repo.sensingGenerationKey())
    assertEquals(emptyList<String>(), repo.getHealthSnapshot()["reasonCodes"])
    // With sites, session and proof removed, the state drops to no_sites with no reason codes.
    listOf("attendance_session_projection", "attendance_site_cache", "attendance_location_proof_outbox").forEach { db.delete(it, null, null) }
    assertEquals(listOf("no_sites", emptyList<String>()), repo.getHealthSnapshot().let { listOf(it["armingEligibilityState"], it["reasonCodes"]) })
  }

  @Test
  fun ownedDiagnosticsQueueReadsAPageAndAcksIt() {
    // A blank currentWorkerId falls back to workerId for the queue's owner scope.
    store(config() + ("currentWorkerId" to " "), emptyList())
    // The rearm that storing asks for writes its own diagnostics; they are waited for and removed.
    thread { AttendanceProviderController.requestRefreshArming(context, "test", timeoutMs = 10_000) }.join()
    // Removes the provider diagnostics so the counts below hold only for this test's rows.
    db.delete("attendance_diagnostics_log", "code LIKE 'attendance_provider%'", null)
    // Of the metadata only reason survives into the payload; error is not read back.
    repo.recordDiagnostic(type = "attendance_probe", message = "free text", metadata = mapOf("reason" to "ok", "error" to "secret"))
    // An invalid event name is kept under the code native_diagnostic.
    repo.recordDiagnostic(eventName = "bad code!", message = "m", payload = emptyMap())
    AttendanceCoreRuntime.recordLifecycleEvent(context, eventName = "attendance_lifecycle", payload = emptyMap())
    @Suppress("UNCHECKED_CAST") fun rows(page: Map<String, Any?>) = page["rows"] as List<Map<String, Any?>>
    val page = repo.readOwnedProofQueue(Kind.DIAGNOSTICS, 3, null)
    // Four rows are queued, so a page of 3 reports hasMore.
    assertEquals(listOf(3, true), listOf(rows(page).size, page["hasMore"]))
    assertEquals(3, repo.ackOwnedProofQueue(Kind.DIAGNOSTICS, rows(page).map { it["diagnosticId"] as String }, null)["acked"])
    val rest = rows(repo.readOwnedProofQueue(Kind.DIAGNOSTICS, 10, null))
    val all = (rows(page) + rest).associateBy { it["code"] }
    assertEquals(1, rest.size)
    // The config-store diagnostic is the fourth row, written by store() at the start.
    assertEquals(setOf("attendance_config_stored", "attendance_probe", "native_diagnostic", "attendance_lifecycle"), all.keys)
    assertEquals(mapOf("reason" to "ok"), all.getValue("attendance_probe")["payload"])
  }

  @Test
  fun locationMatchesAndWakeCirclesSortByTheComparatorChain() {
    val config = config()
    val matches = listOf(
      LocationMatch("q", 50.0, 1, "other"), LocationMatch("t", 10.0, 1, "other"), LocationMatch("s", 10.0, 1, "other"),
      LocationMatch("r", 100.0, null, "scheduled"), LocationMatch("p", 900.0, 9, null), LocationMatch("u", 10.0, null, "other"),
    )
    // p comes first because it is in the second argument, even at 900; r, marked scheduled,
    // follows; then the priority-1 matches by their second value 10, 10, 50, with the tie s before
    // t; u, with no priority, is last.
    assertEquals(listOf("p", "r", "s", "t", "q", "u"),
      repo.rankLocationMatches(matches, listOf("p"), config, emptyMap(), now).map { it.siteId })

    store(config, listOf(
      site("far", 44.5, 1), site("unranked", 44.0), site("near", 44.1, 1), site("site-1", 46.0), mapOf("siteId" to "nocircle"),
    ))
    val ranked = repo.rankOuterWakeCircleCandidates(fix(), now)
    // site-1 leads though it lies two degrees of latitude from the fix; the priority-1 sites
    // follow nearest first, then the unranked one, and nocircle has no circle and is left out.
    assertEquals(listOf("site-1", "near", "far", "unranked"), ranked.map { it.candidate.siteId })
    // The first two scores are 1.0 for site-1 and 0.0 for near.
    assertEquals(listOf(1.0, 0.0), ranked.take(2).map { it.score })
  }

  @Test
  fun retentionRetiresExpiredRawEvidenceInAttendanceTables() {
    // One row expired 1 ms before now, the other expires an hour after; both carry retention
    // version 1.
    listOf("expired" to now - 1, "fresh" to now + hour).forEachIndexed { i, (id, expiresAt) ->
      db.insertOrThrow("attendance_location_proof_outbox", null, ContentValues().apply {
        put("sample_id", id); put("company_id", "c1"); put("worker_id", "w1"); put("project_id", "site-1")
        put("recorded_at", i); put("latitude", 0.0); put("longitude", 0.0); put("mock_state", "genuine"); put("created_at", i)
        put("raw_retention_version", 1); put("raw_expires_at_utc", expiresAt)
      })
    }
    var result: Map<String, Any?>? = null
    // Run on another thread and joined, so the result is read only after it finishes.
    thread { result = repo.retireExpiredRawEvidence() }.join()
    assertEquals(1, result!!["retiredRows"])
    // Only the fresh row remains, so the retired row was deleted from this table.
    assertEquals("fresh", db.compileStatement("SELECT group_concat(sample_id) FROM attendance_location_proof_outbox").simpleQueryForString())
  }

  @Test
  fun activityRecognitionJobsRunOnTheAttendanceRepository() {
    val activity = ActivityRecognitionCoreRepository(context)
    val session = mapOf("sessionId" to "s1", "workerId" to "w1", "companyId" to "c1", "projectId" to "site-1")
    activity.configureRecognitionProfile(mapOf("trackingConsentGranted" to true, "profileId" to "p1"), emptyList(), emptyList())
    // Before any config is stored, privacy blocks the session.
    assertEquals("privacy_not_eligible", activity.startRecognitionSession(session)["reason"])
    store()
    assertEquals(true, activity.startRecognitionSession(session)["started"])
    // Two observations 2 s and 1 s before now are each accepted and each emit a snapshot; the
    // later one, still, becomes the live state.
    listOf("walking" to now - 2000, "still" to now - 1000).forEach { (label, at) ->
      val accepted = activity.ingestShadowObservation(mapOf("sessionId" to "s1", "generatedAt" to at,
        "coarseActivity" to label, "fineActivity" to label, "confidence" to 80))
      assertEquals(listOf(true, true), listOf(accepted["accepted"], accepted["snapshotEmitted"]))
    }
    assertEquals("still", activity.getLiveActivityState()["coarseActivity"])
    val scope = mapOf("companyId" to "c1", "workerId" to "w1")
    val first = activity.listPendingActivitySnapshots(1, scope).single()
    // The first snapshot map is passed as the after cursor to page to the second.
    val second = activity.listPendingActivitySnapshots(1, scope + ("after" to first)).single()
    assertEquals(true, activity.ackActivitySync(mapOf("outboxId" to first["outboxId"], "status" to "done"))["acked"])
    // After the first is acked, only the second is still pending.
    assertEquals(listOf(second["outboxId"]), activity.listPendingActivitySnapshots(10).map { it["outboxId"] })
    assertEquals(true, activity.stopRecognitionSession("s1")["stopped"])
    // Stopping the session leaves one segment pending.
    assertEquals(1, activity.listPendingActivitySegments(10).size)
    assertTrue((activity.exportDiagnostics()["recentDiagnostics"] as List<*>).isNotEmpty())
  }
}
