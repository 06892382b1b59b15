/*
 * Stores encrypted attendance recovery packs as files in a no-backup directory, tracking each
 * pack's lifecycle in database rows and a single spool-usage counter. Sealing validates a pack,
 * checks stream continuity and draft phase, reserves the largest pack size, writes an AES-GCM
 * envelope whose key is RSA-OAEP wrapped, renames a synced temporary file into place, then records
 * the real length as 'sealed'. Cleanup deletes local copies of verified packs covered by a
 * verified replacement job, within a per-run budget, and refunds their bytes; abandoned draft
 * packs leave through a separate gc_pending path. Sealing, cleanup and draft removal run under one
 * shared lock, and each step is ordered so a call interrupted between file and database work can
 * be repeated.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.Cursor
import android.system.Os
import android.system.OsConstants
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own besides the context; the database and spool folder are looked up on
 * each use.
 */
class AttendanceRecoverySpool(private val context: Context) {
  companion object {
    /**
     * Lives in the companion object, so every instance in the process serializes its writes on the
     * same monitor.
     */
    internal val lock = Any()
    /**
     * Called with a stage name at fixed points; a hook that throws stops the operation there,
     * leaving files and rows as an interrupted run would.
     */
    @Volatile internal var faultForTests: ((String) -> Unit)? = null
    /**
     * When set, it is called instead of the real directory fsync.
     */
    @Volatile internal var directorySyncForTests: ((File) -> Unit)? = null
  }

  /**
   * A getter, so the helper is asked for the database again on every access rather than once.
   */
  private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
  /**
   * Created on the first seal if absent; both .tmp and .pack files for a pack live here.
   */
  private val folder get() = File(context.noBackupFilesDir, "attendance-recovery-v1")

  /**
   * Seals a pack outside any draft, which additionally requires the pack's source epoch to be
   * active.
   */
  fun seal(plain: String, publicKeySpki: String, keyVersion: String): String {
    return synchronized(lock) {
      sealInternal(plain, publicKeySpki, keyVersion, null)
    }
  }

  /**
   * Seals a pack on behalf of a draft; the draft must own the stream and be in an allowed phase.
   */
  internal fun sealDraft(plain: String, publicKeySpki: String, keyVersion: String, draftId: String): String {
    return synchronized(lock) {
      sealInternal(plain, publicKeySpki, keyVersion, draftId)
    }
  }

  /**
   * Can be called again for the same plaintext: a missing row runs the full path, a 'preparing'
   * row resumes it, and a 'sealed' or 'verified' row only re-checks the file and returns the
   * stored metadata as JSON text.
   */
  private fun sealInternal(
    plain: String,
    publicKeySpki: String,
    keyVersion: String,
    expectedDraftId: String?
  ): String {
    val body = AttendanceRecoveryPack.validate(plain)
    // Only non-draft seals check the source epoch here.
    if (expectedDraftId == null) AttendanceRecoveryPoints(context, AttendanceRecoveryHttpTransport).assertActiveSourceEpoch(body)
    require(Regex("[A-Za-z0-9_.-]{1,80}").matches(keyVersion)) { "recovery_key_version_invalid" }
    val publicBytes = Base64.decode(publicKeySpki, Base64.NO_WRAP)
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicBytes)) as RSAPublicKey
    // Wrapping keys outside 2048 to 4096 modulus bits are rejected before any row or file exists.
    require(publicKey.modulus.bitLength() in 2048..4096) { "recovery_wrapping_key_invalid" }
    // The pack id is the plaintext's hash, so sealing identical content always lands on the same
    // row and file names; it is also stored as content_sha256.
    val packId = AttendanceRecoveryPack.hash(plain)
    val streamId = AttendanceRecoveryPack.streamId(body)
    val finalFile = File(folder, "$packId.pack")
    val tmpFile = File(folder, "$packId.tmp")
    var row = metadata(packId)
    // A NULL draft_id comes back from optString as the text "null", so that value counts as no
    // draft.
    val draftId = row?.optString("draft_id")?.takeIf { it.isNotEmpty() && it != "null" }
    // A pack already on record may only be resumed by the same draft, or by a non-draft seal when
    // it has none, and never once it has been claimed for draft deletion.
    require(row == null || (draftId == expectedDraftId && row.optString("state") != "gc_pending")) { "recovery_pack_lifecycle_conflict" }
    // Reads the one draft row, if any, for this stream.
    val activeDraft = db.rawQuery("SELECT draft_id,phase FROM attendance_recovery_drafts_v1 WHERE stream_id=?", arrayOf(streamId)).use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null
    }
    // A draft seal needs the stream's draft to match; it must be capturing, or, if this pack is
    // already sealed or verified, the draft may have moved on to checking, promised or active. A
    // non-draft seal is refused while any draft on the stream is not yet active.
    if (expectedDraftId != null) {
      require(
        activeDraft?.first == expectedDraftId &&
          (
            activeDraft.second == "capturing" ||
              (row?.optString("state") == "sealed" || row?.optString("state") == "verified") &&
              activeDraft.second in listOf("checking", "promised", "active")
            )
      ) { "recovery_draft_not_capturing" }
    } else require(activeDraft == null || activeDraft.second == "active") { "recovery_draft_not_active" }
    // Runs for a new pack or a 'preparing' one; with && binding tighter than ||, sealed and
    // verified rows skip straight to the file check.
    if (row == null || row.optString("state") != "sealed" && row.optString("state") != "verified") {
      val space = AttendanceStorageReserve(context).currentState()
      // Refuses new work unless storage pressure reads healthy and available bytes is not
      // Long.MAX_VALUE.
      check(space.availableBytes != Long.MAX_VALUE && space.pressureLevel == "healthy") { "recovery_storage_pressure" }
      if (row == null) {
        db.beginTransaction()
        try {
          // Finds the stream's current tail: the pack with the highest to_sequence.
          val tail = db.rawQuery("SELECT pack_id,to_sequence,state FROM attendance_recovery_packs_v1 WHERE stream_id=? ORDER BY to_sequence DESC LIMIT 1", arrayOf(streamId)).use { cursor ->
            if (cursor.moveToFirst()) Triple(cursor.getString(0), cursor.getLong(1), cursor.getString(2)) else null
          }
          val previousPackId = body.optString("previousPackId", "").takeIf { it.isNotEmpty() && it != "null" }
          // Packs must chain without gaps: if the tail is pack A ending at 40, the body must start
          // at 41 and name A as previousPackId; an empty stream needs fromSequence 1 and no
          // previous id. A tail still 'preparing' blocks appending.
          require(body.getLong("fromSequence") == (tail?.second ?: 0L) + 1L && previousPackId == tail?.first && tail?.third != "preparing") {
            "recovery_stream_gap_or_conflict"
          }
          // Expects the singleton usage row to exist.
          val used = db.rawQuery("SELECT reserved_bytes FROM attendance_recovery_spool_usage_v1 WHERE singleton=1", null).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
          // Reserve the largest allowed pack size until the real length is known
          check(used + AttendanceRecoveryPack.MAX_PACK_BYTES <= AttendanceRecoveryPack.MAX_SPOOL_BYTES) { "recovery_spool_quota" }
          // Inserted as 'preparing' with content_sha256 set to the pack id and the key fingerprint
          // taken as the hash of the SPKI bytes; the quota check, insert and reservation commit
          // together.
          db.execSQL(
            "INSERT INTO attendance_recovery_packs_v1(pack_id,stream_id,company_id,worker_id,project_id,install_key_id,source,epoch,\n          from_sequence,to_sequence,baseline_sequence,previous_pack_id,content_sha256,key_version,key_fingerprint,state,created_at,draft_id,baseline_barrier)\n          VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'preparing',?,?,?)",
            arrayOf<Any?>(
              packId, streamId, body.getString("companyId"), body.getString("workerId"), body.getString("projectId"),
              body.getString("installKeyId"), body.getString("source"), body.getString("epoch"), body.getLong("fromSequence"),
              body.getLong("toSequence"), if (body.isNull("baselineCompleteSequence")) null else body.getLong("baselineCompleteSequence"),
              if (body.isNull("previousPackId")) null else body.getString("previousPackId"), packId,
              keyVersion, AttendanceRecoveryPack.hash(publicBytes), System.currentTimeMillis(), expectedDraftId,
              if (hasFinalBaselineBarrier(body)) 1 else 0
            )
          )
          db.execSQL("UPDATE attendance_recovery_spool_usage_v1 SET reserved_bytes=reserved_bytes+? WHERE singleton=1", arrayOf(AttendanceRecoveryPack.MAX_PACK_BYTES))
          db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Past this point a crash leaves a 'preparing' row and its reservation, which the next
        // call for the same plaintext resumes.
        faultForTests?.invoke("reserved")
        row = metadata(packId)!!
      }
      // A resumed pack must be sealed with the same key version and key it was reserved for.
      require(row.getString("keyVersion") == keyVersion && row.getString("keyFingerprint") == AttendanceRecoveryPack.hash(publicBytes)) { "recovery_reserved_key_mismatch" }
      // The parent is synced so the new directory entry itself survives a crash.
      if (!folder.isDirectory) { check(folder.mkdirs()) { "recovery_spool_unavailable" }; syncDirectory(folder.parentFile!!) }
      if (!finalFile.exists()) {
        // Empty until the first encryption has stored its hash.
        val expectedHash = row.optString("objectSha256", "")
        // A synced temporary file from an interrupted attempt is reused when its hash was recorded
        val reusable = tmpFile.isFile && tmpFile.length() in 1L..AttendanceRecoveryPack.MAX_PACK_BYTES && expectedHash.isNotEmpty() && AttendanceRecoveryPack.hash(tmpFile.readBytes()) == expectedHash
        // Encryption uses a fresh random key and IV each time, so a redo yields different bytes
        // and a new hash, which replaces the recorded one.
        if (!reusable) {
          val bytes = encrypt(plain, packId, keyVersion, publicKey)
          check(bytes.size <= AttendanceRecoveryPack.MAX_PACK_BYTES) { "recovery_pack_too_large" }
          // The hash is recorded before the temporary file is written, so a half-written file from
          // a crash fails the reuse check and is rewritten.
          db.execSQL("UPDATE attendance_recovery_packs_v1 SET object_sha256=? WHERE pack_id=? AND state='preparing'", arrayOf(AttendanceRecoveryPack.hash(bytes), packId))
          // The data is synced to disk before the rename makes it visible under the final name.
          tmpFile.outputStream().use { output -> output.write(bytes); output.fd.sync() }
        }
        faultForTests?.invoke("temporary_synced")
        check(tmpFile.renameTo(finalFile)) { "recovery_atomic_rename_failed" }
        // Syncing the folder makes the rename durable.
        syncDirectory(folder)
        faultForTests?.invoke("renamed")
      }
      // Reloaded to pick up objectSha256, which verifyFile compares against the file.
      row = metadata(packId)!!
      // The row is still 'preparing' here, so the length comparison is skipped and only size range
      // and hash are checked.
      verifyFile(finalFile, row)
      val length = finalFile.length()
      db.beginTransaction()
      try {
        db.execSQL("UPDATE attendance_recovery_packs_v1 SET state='sealed',byte_length=? WHERE pack_id=? AND state='preparing'", arrayOf(length, packId))
        // Adds length minus MAX_PACK_BYTES, zero or negative, so the counter keeps only the real
        // size: reserving M for a 300-byte file lowers it by M − 300.
        db.execSQL("UPDATE attendance_recovery_spool_usage_v1 SET reserved_bytes=reserved_bytes+? WHERE singleton=1", arrayOf(length - AttendanceRecoveryPack.MAX_PACK_BYTES))
        faultForTests?.invoke("before_sealed_commit")
        db.setTransactionSuccessful()
      } finally { db.endTransaction() }
      row = metadata(packId)!!
    } else verifyFile(finalFile, row)
    return row.toString()
  }

  /**
   * Returns the pack row as JSON with the mapped columns renamed to camelCase; unmapped columns
   * such as state, draft_id, gc_attempts and local_released_at keep their SQL names. Returns null
   * when no row matches.
   */
  fun metadata(packId: String): JSONObject? {
    // Only 64-character lowercase hex ids are accepted.
    require(Regex("[a-f0-9]{64}").matches(packId)) { "recovery_pack_id_invalid" }
    return db.rawQuery("SELECT * FROM attendance_recovery_packs_v1 WHERE pack_id=?", arrayOf(packId)).use { cursor ->
      if (!cursor.moveToFirst()) return@use null
      val out = JSONObject()
      val names = mapOf("pack_id" to "packId", "stream_id" to "streamId", "company_id" to "companyId", "worker_id" to "workerId", "project_id" to "projectId", "install_key_id" to "installKeyId", "from_sequence" to "fromSequence", "to_sequence" to "toSequence", "baseline_sequence" to "baselineCompleteSequence", "previous_pack_id" to "previousPackId", "content_sha256" to "contentSha256", "key_version" to "keyVersion", "key_fingerprint" to "keyFingerprint", "object_sha256" to "objectSha256", "byte_length" to "byteLength", "created_at" to "createdAt", "verified_at" to "verifiedAt")
      for (index in 0 until cursor.columnCount) {
        val name = names[cursor.getColumnName(index)] ?: cursor.getColumnName(index)
        // NULL becomes JSONObject.NULL, integers become Long, and other values are read as
        // strings.
        out.put(name, if (cursor.isNull(index)) JSONObject.NULL else if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) cursor.getLong(index) else cursor.getString(index))
      }
      out
    }
  }

  /**
   * A file passes when it is 1 byte up to MAX_PACK_BYTES, matches the recorded byteLength unless
   * the row is still 'preparing', and hashes to the recorded objectSha256.
   */
  private fun verifyFile(file: File, row: JSONObject) {
    check(file.isFile && file.length() in 1L..AttendanceRecoveryPack.MAX_PACK_BYTES && (row.optString("state") == "preparing" || file.length() == row.getLong("byteLength")) && AttendanceRecoveryPack.hash(file.readBytes()) == row.optString("objectSha256")) { "recovery_sealed_file_missing_or_corrupt" }
  }

  /**
   * Verifies the .pack file named by the metadata's packId against that same metadata.
   */
  internal fun verifyDraftFile(meta: JSONObject) {
    verifyFile(File(folder, "${meta.getString("packId")}.pack"), meta)
  }

  /**
   * Handles at most one due replacement job per call and returns counts as JSON; the job's next
   * run time is stored whether or not the pass succeeded.
   */
  fun cleanupVerifiedCopies(): String {
    return synchronized(lock) {
      val now = System.currentTimeMillis()
      // Local copies are kept for at least 30 days
      val cutoff = now - AttendanceRecoveryReplacements.LOCAL_KEEP_MS
      var removed = 0
      var refundedBytes = 0L
      var examinedBytes = 0L
      var failed = 0
      val configJson = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key='attendance_recovery_config_v1'", null).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }
      // Without a stored config, or once it has expired, nothing is examined.
      if (configJson == null || configJson.getLong("expiresAt") <= now) return@synchronized cleanupResult(removed, refundedBytes, examinedBytes, failed)
      // Picks the earliest-due verified replacement job for the configured identity, created and
      // verified before the keep cutoff, whose point job is complete and was verified within the
      // last LOCAL_FRESH_MS.
      val job = db.rawQuery("SELECT j.* FROM attendance_recovery_replacement_jobs_v1 j INDEXED BY idx_attendance_recovery_replacement_local_gc\n      JOIN attendance_recovery_point_jobs_v1 p ON p.company_id=j.company_id AND p.worker_id=j.worker_id AND p.project_id=j.project_id AND p.install_key_id=j.install_key_id\n      WHERE j.company_id=? AND j.worker_id=? AND j.install_key_id=? AND j.status='verified' AND j.local_gc_next_at<=?\n      AND j.verified_at<=? AND j.created_at<=? AND p.status='complete' AND p.verified_at>=? AND p.verified_at<=?\n      ORDER BY j.local_gc_next_at,j.job_id LIMIT 1", arrayOf(configJson.getString("companyId"), configJson.getString("workerId"), configJson.getString("installKeyId"), now.toString(), cutoff.toString(), cutoff.toString(), (now - AttendanceRecoveryReplacements.LOCAL_FRESH_MS).toString(), now.toString())).use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        JSONObject().apply { for (index in 0 until cursor.columnCount) put(cursor.getColumnName(index), if (cursor.isNull(index)) JSONObject.NULL else if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) cursor.getLong(index) else cursor.getString(index)) }
      }
      if (job == null) return@synchronized cleanupResult(removed, refundedBytes, examinedBytes, failed)
      var nextAt = Long.MAX_VALUE
      try {
        // Set first, so any exception below leaves the job to be retried in 30 minutes.
        nextAt = now + 1_800_000L
        val candidates = AttendanceRecoveryReplacements(context, AttendanceRecoveryHttpTransport).localReleaseHeads(job, now)
        var checked = 0
        for (replacement in candidates) {
          // Per-run budget: at most 10 files and 8 MiB examined
          if (checked >= 10 || examinedBytes >= 8_388_608L) break
          // Asks for no more packs than the file budget has left, due verified unreleased packs
          // old enough and covered by this replacement's toSequence.
          val packIds = db.rawQuery(
            "SELECT pack_id FROM attendance_recovery_packs_v1 INDEXED BY idx_attendance_recovery_local_gc\n          WHERE stream_id=? AND state='verified' AND local_released_at IS NULL AND next_gc_at<=? AND created_at<=? AND to_sequence<=?\n          ORDER BY next_gc_at,from_sequence LIMIT ?",
            arrayOf(replacement.getString("streamId"), now.toString(), cutoff.toString(), replacement.getLong("toSequence").toString(), (10 - checked).toString())
          ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
          for (packId in packIds) {
            val row = metadata(packId) ?: throw IllegalStateException("recovery_pack_missing")
            val length = row.getLong("byteLength")
            check(length in 1L..AttendanceRecoveryPack.MAX_PACK_BYTES) { "recovery_pack_size_invalid" }
            // Stops before crossing 8 MiB: with 8 000 000 bytes examined, a 400 000-byte pack ends
            // this replacement's loop.
            if (examinedBytes + length > 8_388_608L) break
            checked++; examinedBytes += length
            val released = try {
              // A pack is only released when every identity field matches the replacement, it is
              // covered by its toSequence, and it belongs to no draft.
              check(listOf("companyId", "workerId", "projectId", "installKeyId", "source", "epoch", "streamId").all { replacement.getString(it) == row.getString(it) } && row.getLong("toSequence") <= replacement.getLong("toSequence") && row.isNull("draft_id")) { "recovery_local_copy_protected" }
              refundedBytes += releaseVerifiedFile(row, now)
              true
            } catch (e: Exception) { false }
            if (released) removed++ else {
              failed++
              val attempts = minOf(128, row.getInt("gc_attempts") + 1)
              // Exponential backoff starting at 30 seconds, capped at one hour
              val delay = minOf(3_600_000L, (1L shl minOf(attempts - 1, 7)) * 30_000L)
              // The delay doubles per attempt from 30 s: attempt 1 waits 30 s, 3 waits 120 s, 7
              // waits 1 920 000 ms, and 8 onward would reach 3 840 000 ms, so the one-hour cap
              // applies.
              db.execSQL("UPDATE attendance_recovery_packs_v1 SET gc_attempts=?,next_gc_at=? WHERE pack_id=? AND local_released_at IS NULL", arrayOf(attempts, now + delay, packId))
            }
          }
        }
        // If any candidate stream still has unreleased packs it covers, the job returns in 30
        // seconds after progress or 30 minutes otherwise; with none left it is parked at
        // Long.MAX_VALUE.
        nextAt = if (candidates.any { db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 INDEXED BY idx_attendance_recovery_stream\n        WHERE stream_id=? AND to_sequence<=? AND local_released_at IS NULL LIMIT 1", arrayOf(it.getString("streamId"), it.getLong("toSequence").toString())).use { cursor -> cursor.moveToFirst() } }) now + if (removed > 0) 30_000L else 1_800_000L else Long.MAX_VALUE
      } catch (e: Exception) { failed++ }
      // Written even after an exception, keeping the 30-minute default in that case.
      db.execSQL("UPDATE attendance_recovery_replacement_jobs_v1 SET local_gc_next_at=? WHERE job_id=?", arrayOf(nextAt, job.getString("job_id")))
      cleanupResult(removed, refundedBytes, examinedBytes, failed)
    }
  }

  private fun cleanupResult(removed: Int, refundedBytes: Long, examinedBytes: Long, failed: Int): String {
    return JSONObject(mapOf("removed" to removed, "refundedBytes" to refundedBytes, "examinedBytes" to examinedBytes, "failed" to failed)).toString()
  }

  /**
   * Deletes files before the database update; if interrupted between, a retry finds the files
   * gone, passes the delete checks and completes the release. Returns the bytes refunded.
   */
  private fun releaseVerifiedFile(row: JSONObject, now: Long): Long {
    check(row.getString("state") == "verified" && row.isNull("local_released_at")) { "recovery_local_copy_protected" }
    val packId = row.getString("packId")
    val length = row.getLong("byteLength")
    // Refuses to delete anything unless the spool folder resolves canonically to its expected
    // place under noBackupFilesDir.
    check(folder.canonicalPath == File(context.noBackupFilesDir.canonicalFile, "attendance-recovery-v1").absolutePath) { "recovery_directory_invalid" }
    val used = db.rawQuery("SELECT reserved_bytes FROM attendance_recovery_spool_usage_v1 WHERE singleton=1", null).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
    // Keeps the usage counter from going negative.
    check(used >= length) { "recovery_usage_inconsistent" }
    listOf("tmp", "pack").forEach { suffix ->
      val file = File(folder, "$packId.$suffix")
      check(!file.exists() || file.delete()) { "recovery_local_unlink_failed" }
    }
    // If the folder has disappeared, its parent is synced instead.
    if (folder.exists()) syncDirectory(folder) else syncDirectory(folder.parentFile!!)
    faultForTests?.invoke("verified_gc_files_removed")
    db.beginTransaction()
    try {
      val updated = db.compileStatement("UPDATE attendance_recovery_packs_v1 SET local_released_at=? WHERE pack_id=? AND state='verified' AND local_released_at IS NULL").use { statement ->
        statement.bindLong(1, now); statement.bindString(2, packId); statement.executeUpdateDelete()
      }
      // Exactly one row must change, so a pack already released or no longer verified aborts the
      // refund.
      check(updated == 1) { "recovery_local_release_conflict" }
      db.execSQL("UPDATE attendance_recovery_spool_usage_v1 SET reserved_bytes=reserved_bytes-? WHERE singleton=1", arrayOf(length))
      faultForTests?.invoke("verified_gc_before_commit")
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    return length
  }

  /**
   * Returns 0 when the pack is unknown, otherwise the refunded byte length. Marking it gc_pending
   * first makes any later seal of the same pack fail its lifecycle check.
   */
  internal fun removeAbandonedDraftPack(packId: String): Long {
    return synchronized(lock) {
      val row = metadata(packId) ?: return@synchronized 0L
      val draftId = row.optString("draft_id").takeIf { it.isNotBlank() && it != "null" } ?: error("recovery_not_draft")
      val phase = db.rawQuery("SELECT phase FROM attendance_recovery_drafts_v1 WHERE draft_id=?", arrayOf(draftId)).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
      // Only packs of abandoned drafts that were never verified may be removed.
      check(phase == "abandoned" && row.getString("state") in listOf("preparing", "sealed", "gc_pending")) { "recovery_draft_protected" }
      check(folder.canonicalPath == File(context.noBackupFilesDir.canonicalFile, "attendance-recovery-v1").absolutePath) { "recovery_directory_invalid" }
      // The claim is committed before any file is touched, so an interrupted run resumes on a pack
      // that can no longer be sealed.
      db.execSQL("UPDATE attendance_recovery_packs_v1 SET state='gc_pending' WHERE pack_id=? AND draft_id=?", arrayOf(packId, draftId))
      faultForTests?.invoke("draft_gc_claimed")
      listOf("tmp", "pack").forEach { suffix ->
        val file = File(folder, "$packId.$suffix")
        check(!file.exists() || file.delete()) { "recovery_draft_unlink_failed" }
      }
      if (folder.exists()) syncDirectory(folder) else syncDirectory(folder.parentFile!!)
      faultForTests?.invoke("draft_gc_files_removed")
      val length = row.getLong("byteLength")
      db.beginTransaction()
      try {
        val used = db.rawQuery("SELECT reserved_bytes FROM attendance_recovery_spool_usage_v1 WHERE singleton=1", null).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
        check(used >= length) { "recovery_usage_inconsistent" }
        // The row is deleted and its bytes refunded in one transaction.
        db.execSQL("DELETE FROM attendance_recovery_packs_v1 WHERE pack_id=? AND draft_id=? AND state='gc_pending'", arrayOf(packId, draftId))
        db.execSQL("UPDATE attendance_recovery_spool_usage_v1 SET reserved_bytes=reserved_bytes-? WHERE singleton=1", arrayOf(length))
        faultForTests?.invoke("draft_gc_before_commit")
        db.setTransactionSuccessful()
      } finally { db.endTransaction() }
      length
    }
  }

  /**
   * True only when the pack ends the baseline: baselineCompleteSequence equals toSequence, say 57,
   * and the last record is the baseline_complete upsert of recovery_barrier_v1 at sequence 57 with
   * captured_through 56.
   */
  private fun hasFinalBaselineBarrier(body: JSONObject): Boolean {
    if (body.isNull("baselineCompleteSequence") || body.getLong("baselineCompleteSequence") != body.getLong("toSequence")) return false
    val records = body.getJSONArray("records")
    val barrier = records.getJSONObject(records.length() - 1)
    return barrier.optString("sourceTable") == "recovery_barrier_v1" &&
      barrier.optString("recordId") == "baseline_complete" &&
      barrier.optString("changeKind") == "upsert" &&
      barrier.optLong("sequence") == body.getLong("toSequence") &&
      barrier.getJSONObject("record").optDouble("captured_through") == body.getLong("toSequence") - 1.0
  }

  /**
   * Makes directory entry changes durable by fsyncing a read-only descriptor on the directory,
   * always closing it.
   */
  private fun syncDirectory(directory: File) {
    check(directory.isDirectory) { "recovery_directory_missing" }
    directorySyncForTests?.let {
      it.invoke(directory)
      return
    }
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try { Os.fsync(descriptor) } finally { Os.close(descriptor) }
  }

  /**
   * Produces a JSON envelope: the plaintext is encrypted with a fresh 256-bit AES-GCM key and
   * 96-bit IV, and the key is wrapped with RSA-OAEP.
   */
  private fun encrypt(plain: String, packId: String, version: String, publicKey: RSAPublicKey): ByteArray {
    val random = SecureRandom()
    val key = ByteArray(32)
    random.nextBytes(key)
    // The raw AES key is zeroed in the finally block even when encryption throws.
    try {
      val iv = ByteArray(12)
      random.nextBytes(iv)
      // The AAD ties the ciphertext to this pack id and key version, and is stored verbatim in the
      // envelope.
      val aad = JSONArray(listOf("AttendanceRecoveryEnvelopeV1", packId, version)).toString()
      val aes = Cipher.getInstance("AES/GCM/NoPadding")
      aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
      aes.updateAAD(aad.toByteArray(Charsets.UTF_8))
      val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
      // OAEP uses SHA-256 for both the digest and MGF1.
      rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
      val envelope = linkedMapOf<String, Any>(
        "format" to "AttendanceRecoveryEnvelopeV1",
        "keyVersion" to version, "aad" to aad,
        "iv" to Base64.encodeToString(iv, Base64.NO_WRAP),
        "wrappedKey" to Base64.encodeToString(rsa.doFinal(key), Base64.NO_WRAP),
        "ciphertext" to Base64.encodeToString(aes.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
      )
      return JSONObject(envelope).toString().toByteArray(Charsets.UTF_8)
    } finally { key.fill(0) }
  }
}
