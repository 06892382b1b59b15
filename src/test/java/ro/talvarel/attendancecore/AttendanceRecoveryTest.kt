/*
 * Exercises the attendance recovery path: the device signing identity, configuring and clearing an
 * upload grant, scheduling the recovery worker, sealing chained offline packs, the project
 * inventory exchange, native capture of outbox rows, the restore hold and the restored-database
 * comparison. Each test starts from a reset database singleton and a test WorkManager with a
 * synchronous executor. The upload's transport throws on every backend call, so no test reaches
 * the network. Grants and packs are built as JSON from the shared owner map. The class-wide RSA
 * pair lets a test unwrap what stage seals.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import expo.modules.kotlin.Promise
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class AttendanceRecoveryTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  /**
   * Both methods throw through error(), so any path that tries to reach the backend fails the test
   * instead of passing quietly.
   */
  private val offline = object : AttendanceRecoveryTransport {
    override fun action(backendUrl: String, name: String, input: String): String = error("no backend in these jobs")
    override fun put(url: String, headers: String, bytes: ByteArray): Int = error("no backend in these jobs")
  }
  private val upload by lazy { AttendanceRecoveryUpload(context, offline) }
  private val keyId by lazy { AttendanceOperationIntegrity.deviceIdentity()["keyId"] as String }
  /**
   * The same company, worker and install key are merged into every grant, pack, cursor and
   * inventory request below, so they all name one install.
   */
  private val owner by lazy { mapOf("companyId" to "c1", "workerId" to "w1", "installKeyId" to keyId) }
  /**
   * A getter rather than a stored value, so each use fetches the current singleton after
   * resetInstanceForTests has replaced it.
   */
  private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase

  @Before fun setUp() {
    AndroidKeyStoreStandIn.install()
    AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
    // Reports 8 GiB free (8 shl 30 bytes) to AttendanceStorageReserve, so the host's disk does not
    // decide the result.
    AttendanceStorageReserve.availableBytesOverrideForTests = { 8L shl 30 }
    AttendanceRecoverySpool.directorySyncForTests = {}
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  }

  @After fun tearDown() {
    WorkManagerTestInitHelper.closeWorkDatabase()
    AttendanceRecoverySpool.directorySyncForTests = null
    AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
  }

  /**
   * Builds a grant valid for one day (86,400,000 ms) that publishes the class RSA public key as
   * Base64 SPKI with its fingerprint; changes come last in the map sum, so an entry such as
   * expiresAt replaces the default value.
   */
  private fun grant(vararg changes: Pair<String, Any>): String {
    val spki = rsa.public.encoded
    return JSONObject(owner + mapOf(
      "grantId" to "g1", "expiresAt" to System.currentTimeMillis() + 86_400_000L,
      "backendUrl" to AttendanceRecoveryHttpTransport.BACKEND_URL, "publicKeySpki" to Base64.encodeToString(spki, Base64.NO_WRAP),
      "keyVersion" to "k1", "keyFingerprint" to AttendanceRecoveryPack.hash(spki),
    ) + changes).toString()
  }

  /**
   * A one-record pack whose fromSequence and toSequence are both sequence, linked to its
   * predecessor by previousPackId; the baseline_complete barrier records captured_through one
   * below, e.g. pack(2, id) carries 1.
   */
  private fun pack(sequence: Long, previousPackId: Any) = JSONObject(owner + mapOf(
    "version" to 1, "projectId" to "p1", "source" to "offline_v2", "epoch" to "e1", "fromSequence" to sequence,
    "toSequence" to sequence, "baselineCompleteSequence" to JSONObject.NULL, "previousPackId" to previousPackId,
    "records" to listOf(mapOf("sequence" to sequence, "sourceTable" to "recovery_barrier_v1", "recordId" to "baseline_complete",
      "changeKind" to "upsert", "record" to mapOf("company_id" to "c1", "worker_id" to "w1", "project_id" to "p1", "captured_through" to sequence - 1))),
  )).toString()

  private fun b64(text: String) = Base64.decode(text, Base64.NO_WRAP)

  @Test
  fun deviceIdentityIsStableAndSignsRecoveryMessagesWithItsKey() {
    val identity = AttendanceOperationIntegrity.deviceIdentity()
    // A fresh identity reports ready, a software-level key and a 64-character key id; the second
    // call must return an equal map, so the key is created once and reused.
    assertEquals(listOf("ready", "software", 64), listOf(identity["status"], identity["keySecurityLevel"], keyId.length))
    assertEquals(identity, AttendanceOperationIntegrity.deviceIdentity())
    val message = """["attendance_recovery_point_v1","g1","p1",null,null]"""
    val signed = JSONObject(AttendanceOperationIntegrity.signRecoveryMessage(message))
    assertEquals(keyId, signed.getString("keyId"))
    val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(identity["publicKey"] as String)))
    // P1363 format takes the raw r and s values rather than DER, so this verify only passes if
    // signRecoveryMessage emits that form.
    val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(publicKey); update(message.toByteArray()) }
    assertTrue(verifier.verify(b64(signed.getString("signature"))))
    var resolved: Any? = null
    // reject is ignored, so a rejection leaves resolved null and the cast below fails the test.
    SignRecoveryMessagePromiseFunction()(arrayOf(message), object : Promise {
      override fun resolve(value: Any?) { resolved = value }
      override fun reject(code: String, message: String?, cause: Throwable?) = Unit
    })
    assertEquals(keyId, JSONObject(resolved as String).getString("keyId"))
    // Only the attendance_recovery_point_v1 domain in the first array element is signed; another
    // domain is refused.
    assertEquals("recovery_signature_domain_invalid",
      assertThrows(IllegalArgumentException::class.java) { AttendanceOperationIntegrity.signRecoveryMessage("""["other_v1","g1"]""") }.message)
  }

  @Test
  fun grantIsConfiguredAndClearedAndWrongGrantsAreRefused() {
    fun refusal(json: String) = assertThrows(IllegalArgumentException::class.java) { upload.configure(json) }.message
    assertEquals("recovery_install_key_changed", refusal(grant("installKeyId" to "0".repeat(64))))
    assertEquals("recovery_grant_expired", refusal(grant("expiresAt" to System.currentTimeMillis() - 1)))
    // An unexpected field such as scope is refused rather than ignored.
    assertEquals("recovery_config_fields", refusal(grant("scope" to "all")))
    assertEquals("configured", JSONObject(upload.configure(grant())).getString("status"))
    assertEquals("""{"status":"disabled"}""", upload.clear())
  }

  @Test
  fun requestSyncSchedulesTheRecoveryWorker() {
    upload.configure(grant())
    assertEquals("""{"status":"scheduled"}""", upload.requestSync(JSONObject(owner).toString()))
    // Scheduling enqueues two unique works, periodic and immediate, each tagged with the worker
    // class name.
    for (name in listOf("attendance_recovery_periodic_v1", "attendance_recovery_immediate_v1")) {
      val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()
      assertEquals(WorkInfo.State.ENQUEUED, work.state)
      assertTrue(AttendanceRecoveryWorker::class.java.name in work.tags)
    }
    upload.clear()
    assertEquals("""{"status":"disabled"}""", upload.requestSync(JSONObject(owner).toString()))
  }

  @Test
  fun offlinePacksAreSealedInChainAndABrokenChainIsRefused() {
    upload.configure(grant())
    val plain = pack(1, JSONObject.NULL)
    val first = JSONObject(upload.stage(plain))
    assertEquals("sealed", first.getString("state"))
    // The sealed pack is a JSON envelope under noBackupFilesDir, named by its packId.
    val envelope = JSONObject(File(context.noBackupFilesDir, "attendance-recovery-v1/${first.getString("packId")}.pack").readText())
    // The AES key is wrapped with RSA-OAEP using SHA-256 for both digest and MGF1; other
    // parameters would fail to unwrap it.
    val key = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
      init(Cipher.DECRYPT_MODE, rsa.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
    }.doFinal(b64(envelope.getString("wrappedKey")))
    // AES-GCM with a 128-bit tag authenticates the envelope's aad string, and the plaintext must
    // equal the staged pack text exactly.
    val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, b64(envelope.getString("iv"))))
      updateAAD(envelope.getString("aad").toByteArray())
    }
    assertEquals(plain, String(aes.doFinal(b64(envelope.getString("ciphertext")))))
    val cursor = JSONObject(upload.cursor(JSONObject(owner + mapOf("projectId" to "p1", "source" to "offline_v2", "epoch" to "e1")).toString()))
    // The stream's cursor now points after sequence 1 at the first pack, which the next pack must
    // continue from.
    assertEquals(listOf(1L, first.getString("packId")), listOf(cursor.getLong("afterSequence"), cursor.getString("previousPackId")))
    val second = JSONObject(upload.stage(pack(2, first.getString("packId"))))
    assertEquals(first.getString("packId"), second.getString("previousPackId"))
    // Pack 3 links to the first pack although the second already follows it; pack 4 links to the
    // second but skips sequence 3.
    for (broken in listOf(pack(3, first.getString("packId")), pack(4, second.getString("packId")))) {
      assertEquals("recovery_stream_gap_or_conflict", assertThrows(IllegalArgumentException::class.java) { upload.stage(broken) }.message)
    }
  }

  @Test
  fun inventoryExchangeAndNativeCaptureOfAnOutboxRow() {
    upload.configure(grant())
    val inventory = AttendanceRecoveryInventory(context)
    fun exchange(vararg projects: String) = JSONObject(inventory.exchange(JSONObject(owner + mapOf("projectIds" to projects.toList(), "afterProjectId" to "")).toString()))
    // The reply lists project ids sorted, so p2, p1 comes back as p1, p2; a repeated id is
    // refused.
    assertEquals("""["p1","p2"]""", exchange("p2", "p1").getJSONArray("projectIds").toString())
    assertEquals("recovery_inventory_project", assertThrows(IllegalArgumentException::class.java) { exchange("p1", "p1") }.message)

    db.insertOrThrow("attendance_sync_outbox", null, ContentValues().apply {
      put("outbox_id", "o1"); put("company_id", "c1"); put("worker_id", "w1"); put("operation_id", "op1"); put("state", "pending")
      put("payload_json", """{"companyId":"c1","workerId":"w1","projectId":"p1"}"""); put("created_at", 1); put("updated_at", 1)
    })
    val capture = AttendanceRecoveryNativeCapture(context)
    assertEquals("native_recovery_capture_requires_transaction",
      assertThrows(IllegalStateException::class.java) { capture.captureOutboxInTransaction("o1") }.message)
    db.beginTransaction()
    try {
      // Capturing the same row twice in one transaction returns true both times, yet the page
      // below still ends at sequence 1.
      assertTrue(capture.captureOutboxInTransaction("o1") && capture.captureOutboxInTransaction("o1"))
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    val page = capture.readPackPage("c1", "w1", "p1", 0)!!
    assertEquals(1L, page.getLong("toSequence"))
    val record = page.getJSONArray("records").getJSONObject(0)
    assertEquals(listOf("attendance_sync_outbox", "o1", "upsert"), listOf("sourceTable", "recordId", "changeKind").map(record::getString))
  }

  @Test
  fun restoreHoldRefusesCaptureWhileHeldAndTheRestoredDatabaseCheckHoldsOnAChangedRow() {
    val hold = AttendanceRecoveryRestoreHold
    val scope = hold.scope(owner + mapOf("restoreId" to "r1", "candidateHash" to "a".repeat(64)))
    val db = db
    // Like capture, acquiring a hold needs an open transaction.
    assertEquals("restore_hold_transaction_required", assertThrows(IllegalStateException::class.java) { hold.acquireTx(db, scope, 1) }.message)
    db.beginTransaction()
    try {
      assertEquals("held", hold.acquireTx(db, scope, 1)["status"])
      // While held, requireCaptureAllowed throws with the hold's REASON; releasing as cancelled
      // lifts it within the same transaction.
      assertEquals(hold.REASON, assertThrows(IllegalStateException::class.java) { hold.requireCaptureAllowed(db) }.message)
      assertEquals("released", hold.releaseTx(db, scope, "cancelled", 2)["status"])
      hold.requireCaptureAllowed(db)
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }

    val (source, candidate) = listOf("source.db", "candidate.db").map { name ->
      SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null).apply {
        execSQL("CREATE TABLE t (id TEXT PRIMARY KEY, v INTEGER)"); execSQL("INSERT INTO t VALUES ('a', 1)"); version = 1
      }
    }
    fun compare(): NativeStorageCandidateVerifier.Report {
      // Both snapshots are read inside open transactions that end without being marked successful,
      // so nothing is committed.
      source.beginTransaction(); candidate.beginTransaction()
      try {
        return NativeStorageCandidateVerifier.compare(
          NativeStorageCandidateVerifier.PlatformSnapshot(source), NativeStorageCandidateVerifier.PlatformSnapshot(candidate))
      } finally { source.endTransaction(); candidate.endTransaction() }
    }
    assertEquals(1L, compare().rowsByTable["t"])
    candidate.execSQL("UPDATE t SET v = 2")
    // A single changed cell in the candidate makes compare throw a hold with reason
    // native_storage_cell_differs.
    assertEquals("native_storage_cell_differs", assertThrows(NativeStorageVerificationHold::class.java) { compare() }.reason)
  }

  private companion object {
    /**
     * Generated once for the class: grant publishes the public half and the sealing test decrypts
     * with the private half.
     */
    val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  }
}
