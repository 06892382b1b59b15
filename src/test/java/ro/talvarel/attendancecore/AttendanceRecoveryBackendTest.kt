/*
 * Runs the recovery upload, install-point, local-coverage and draft jobs over the HTTPS transport
 * against a backend started for each test. setUp installs AndroidKeyStoreStandIn, resets the
 * database, reports 8 GiB free (8L shl 30 bytes), turns directory sync into a no-op and configures
 * the upload with a grant for c1/w1. Native changes enter through outbox(), offline packs through
 * stage() of JSON built by offline(). runOnce uploads and verifies, and the tests read the
 * resulting state tables.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.talvarel.host.RecoveryBackendHost
import ro.talvarel.recoverybackend.RecoveryBackend
import standin.keystore.AndroidKeyStoreStandIn

/** Issue 6: the recovery jobs over the real HTTPS transport against the loopback backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AttendanceRecoveryBackendTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  /**
   * Built on first use, which is the configure call in setUp after the database reset.
   */
  private val upload by lazy { AttendanceRecoveryUpload(context, AttendanceRecoveryHttpTransport) }
  /**
   * A getter, so each use fetches the helper's current instance rather than one held from before a
   * reset.
   */
  private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
  private lateinit var backend: RecoveryBackend
  private lateinit var owner: Map<String, String>

  @Before fun setUp() {
    AndroidKeyStoreStandIn.install()
    AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
    AttendanceStorageReserve.availableBytesOverrideForTests = { 8L shl 30 }
    AttendanceRecoverySpool.directorySyncForTests = {}
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build())
    backend = RecoveryBackendHost.start()
    // Identifies c1/w1 and this install's device key id. It is merged into every offline pack and
    // into the coverage and draft requests.
    owner = mapOf("companyId" to "c1", "workerId" to "w1", "installKeyId" to AttendanceOperationIntegrity.deviceIdentity()["keyId"] as String)
    upload.configure(RecoveryBackendHost.grant(backend, "c1", "w1"))
  }

  @After fun tearDown() {
    RecoveryBackendHost.stop(backend)
    WorkManagerTestInitHelper.closeWorkDatabase()
    AttendanceRecoverySpool.directorySyncForTests = null
    AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
  }

  /** An outbox row written as the repository does, captured in the same transaction. */
  private fun outbox(id: String, project: String, notes: String) {
    // The outbox row and its native capture commit together or not at all. CONFLICT_REPLACE lets
    // the same id be rewritten, which the 200 rewrites of o1 rely on to produce new native
    // changes.
    db.beginTransaction()
    try {
      db.insertWithOnConflict("attendance_sync_outbox", null, ContentValues().apply {
        put("outbox_id", id); put("company_id", "c1"); put("worker_id", "w1"); put("operation_id", "op-$id"); put("state", "pending")
        put("payload_json", """{"companyId":"c1","workerId":"w1","projectId":"$project","notes":"$notes"}"""); put("created_at", 1); put("updated_at", 1)
      }, SQLiteDatabase.CONFLICT_REPLACE)
      AttendanceRecoveryNativeCapture(context).captureOutboxInTransaction(id)
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
  }

  /** An offline (JS) pack: an optional checkout-claim row, then an optional baseline barrier. */
  private fun offline(project: String, epoch: String, claim: Boolean, barrier: Boolean = true, from: Int = 1, previous: Any = JSONObject.NULL): String {
    // Worked cases. claim with barrier from 1 gives the claim at 1 and a barrier at 2 capturing
    // through 1, so to = 2. A barrier alone from 2 gives sequence 2 capturing through 1. A claim
    // alone from 1 gives to = 1 and no baseline sequence.
    val scope = mapOf("company_id" to "c1", "worker_id" to "w1", "project_id" to project)
    val records = listOfNotNull(
      if (claim) Triple("native_checkout_claims_v2", "k1", scope + mapOf("claim_key" to "k1", "native_transition_id" to "t1", "native_outbox_id" to "o1",
        "entry_id" to "e1", "session_id" to "s1", "claim_state" to "held", "last_resolution_kind" to null)) else null,
      if (barrier) Triple("recovery_barrier_v1", "baseline_complete", scope + ("captured_through" to from + (if (claim) 0 else -1))) else null)
    val to = from + records.size - 1
    return JSONObject(owner + mapOf("version" to 1, "projectId" to project, "source" to "offline_v2", "epoch" to epoch, "fromSequence" to from,
      "toSequence" to to, "baselineCompleteSequence" to (if (barrier) to else null), "previousPackId" to previous,
      "records" to records.mapIndexed { i, (table, id, row) -> mapOf("sequence" to from + i, "sourceTable" to table, "recordId" to id, "changeKind" to "upsert", "record" to row) })).toString()
  }

  /**
   * Every column is read with getString, so counts come back as strings such as "3" and SQL NULL
   * as null.
   */
  private fun rows(sql: String) = db.rawQuery(sql, null).use { c -> buildList { while (c.moveToNext()) add((0 until c.columnCount).map(c::getString)) } }

  @Test
  fun packsUploadAndVerifyAnAlteredObjectIsNotAndThePointCompletesOnceBothChainsAre() {
    outbox("o1", "p1", "a")
    AttendanceRecoveryNativeCapture(context).captureBaselinePage("c1", "w1", 200)
    val first = JSONObject(upload.stage(offline("p1", "e1", claim = true, barrier = false))).getString("packId")
    val second = JSONObject(upload.stage(offline("p1", "e1", claim = false, from = 2, previous = first))).getString("packId")
    // The first pack's object is already in the bucket, altered: the PUT gets 412 and finishUpload refuses it.
    val key = "$first-${AttendanceRecoverySpool(context).metadata(first)!!.getString("objectSha256")}"
    backend.objects[key] = File(context.noBackupFilesDir, "attendance-recovery-v1/$first.pack").readBytes().reversedArray()
    val run = JSONObject(upload.runOnce())
    assertEquals(listOf("partial", 2, 1), listOf(run.get("status"), run.get("verified"), run.get("failed")))
    assertEquals(listOf(listOf(first, "sealed"), listOf(second, "verified")), rows("SELECT pack_id,state FROM attendance_recovery_packs_v1 WHERE source='offline_v2'"))
    // The native chain is whole and the offline one lacks its first pack, so the server's point is partial.
    assertEquals(listOf(listOf("partial", "recovery_dependency_unavailable")), rows("SELECT status,last_error FROM attendance_recovery_point_jobs_v1"))
    backend.objects.remove(key)
    // Makes every pack due at once, so the next run retries the sealed pack without waiting for
    // its scheduled upload time.
    db.execSQL("UPDATE attendance_recovery_packs_v1 SET next_upload_at=0")
    assertEquals(1, JSONObject(upload.runOnce()).getInt("verified"))
    assertEquals(listOf(listOf("complete", null, "3")), rows("SELECT status,last_error,verified_pack_count FROM attendance_recovery_point_jobs_v1"))
  }

  @Test
  fun installPointCoverageDraftsNativeRebaseAndReplacementsAfterEpochChanges() {
    outbox("o1", "p1", "a"); outbox("o2", "p2", "a")
    AttendanceRecoveryNativeCapture(context).captureBaselinePage("c1", "w1", 200)
    // Each project gets a claim at 1 and a barrier at 2, which is why the drafts later expect
    // sequence 2 under epoch e1.
    for (project in listOf("p1", "p2")) upload.stage(offline(project, "e1", claim = true))
    assertEquals(4, JSONObject(upload.runOnce()).getInt("verified"))
    val install = JSONObject(AttendanceRecoveryInstallPoints(context, AttendanceRecoveryHttpTransport).status())
    assertEquals(listOf("complete", 2), listOf(install.get("status"), install.get("projectCount")))
    val page = JSONObject(AttendanceRecoveryLocalCoverage(context, AttendanceRecoveryHttpTransport).readPage(
      JSONObject(owner + mapOf("pointId" to null, "afterOrdinal" to 0, "previousHash" to null)).toString()))
    assertEquals(install.getJSONObject("lastComplete").getString("inventoryHash"), page.getString("manifestHash"))
    assertEquals("p1 true p2 true", (0..1).joinToString(" ") { page.getJSONArray("items").getJSONObject(it).run { "${get("projectId")} ${get("nativeCovered")}" } })

    // Offline drafts from the verified points: p1 keeps its data under epoch e2, p2 drops its claim row.
    val drafts = AttendanceRecoveryDrafts(context)
    for ((project, claim) in listOf("p1" to true, "p2" to false)) {
      val draft = mapOf("draftId" to "d-$project")
      assertEquals("capturing", JSONObject(drafts.beginVerified(JSONObject(owner + draft + mapOf("projectId" to project, "source" to "offline_v2",
        "epoch" to "e2", "expectedEpoch" to "e1", "expectedSequence" to 2)).toString())).getString("phase"))
      val pack = JSONObject(drafts.seal(JSONObject(draft + ("plaintext" to offline(project, "e2", claim))).toString())).getString("packId")
      val promised = JSONObject(drafts.prepareActivation(JSONObject(draft + ("lastPackId" to pack)).toString()))
      drafts.activate(JSONObject(draft + ("activationId" to promised.getString("activationId"))).toString())
    }
    // 200 more native changes make p1's stream long enough for a native rebase once they are verified.
    repeat(200) { outbox("o1", "p1", "v$it") }
    // Several runs are made; the assertions only read the state they leave behind.
    repeat(3) { upload.runOnce() }
    assertEquals(listOf(listOf("active")), rows("SELECT phase FROM attendance_recovery_drafts_v1 WHERE source='native'"))
    // p1: offline epoch, then native epoch, each with equal data; p2: offline epoch with a row gone.
    assertEquals(listOf(listOf("p1", "verified", "0"), listOf("p1", "verified", "0"), listOf("p2", "different", "1")),
      rows("SELECT project_id,status,mismatch_count FROM attendance_recovery_replacement_jobs_v1 ORDER BY project_id"))
  }

  @Test
  fun workerReschedulesItselfWhileMoreIsReadyAndStopsWhenNothingIsDue() {
    var previous: Any = JSONObject.NULL
    // Each pack holds only a barrier at sequence n, capturing through n − 1, and points at the
    // pack staged before it. For example, pack 3 covers sequence 3 and names pack 2.
    for (sequence in 1..11) previous = JSONObject(upload.stage(offline("p1", "e1", claim = false, from = sequence, previous = previous))).getString("packId")
    assertEquals("""{"status":"scheduled"}""", upload.requestSync(JSONObject(owner).toString()))
    val workManager = WorkManager.getInstance(context)
    fun immediate() = workManager.getWorkInfosForUniqueWork("attendance_recovery_immediate_v1").get()
    fun run(work: WorkInfo) {
      // Marking the constraints met lets the work run. The loop then idles the main looper until
      // the work reaches a finished state, with no timeout.
      WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
      while (!workManager.getWorkInfoById(work.id).get()!!.state.isFinished) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }
    // A run uploads at most 10 packs, so the first queues another run; the second finds nothing more due.
    run(immediate().single())
    // The second run is the entry still ENQUEUED under the same unique name, which the first run
    // queued.
    run(immediate().single { it.state == WorkInfo.State.ENQUEUED })
    assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), immediate().map { it.state })
    assertEquals(listOf(listOf("11")), rows("SELECT COUNT(*) FROM attendance_recovery_packs_v1 WHERE state='verified'"))
  }
}
