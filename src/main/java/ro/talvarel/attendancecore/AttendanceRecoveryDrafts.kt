/*
 * Manages the lifecycle of attendance recovery drafts stored in SQLite. A draft starts in phase
 * capturing, moves to checking once its head pack is fixed, has its sealed packs chain-checked in
 * bounded batches, and becomes promised with an activation id; a matching activate call then makes
 * it active. Drafts still in capturing or checking can be abandoned, and their packs are later
 * removed with backoff. Every public method takes a JSON string with an exact key set, runs under
 * the shared AttendanceRecoverySpool.lock, and rechecks the stored recovery grant against the
 * draft owner before acting.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.Cursor
import org.json.JSONObject
import java.util.UUID

class AttendanceRecoveryDrafts(private val context: Context) {
  /**
   * The getter runs on every access, so each use fetches the database from the helper singleton
   * again.
   */
  private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
  /**
   * A new spool object is constructed on every access of this property.
   */
  private val spool get() = AttendanceRecoverySpool(context)
  /**
   * The order matters: take(4) yields companyId, workerId, projectId and installKeyId, and those
   * are bound in that order to the owner columns in the SQL below.
   */
  private val scopeFields = listOf("companyId", "workerId", "projectId", "installKeyId", "source", "epoch")

  /**
   * Input longer than 1449984 characters is rejected before parsing. The key set must then equal
   * fields exactly, so one extra or missing key fails; for example, {"draftId":"x","limit":1} is
   * refused by abandon.
   */
  private fun input(json: String, fields: Set<String>): JSONObject {
    if (json.length > 1449984) throw IllegalArgumentException("recovery_draft_input_size")
    val value = JSONObject(json)
    if (value.keys().asSequence().toSet() != fields) throw IllegalArgumentException("recovery_draft_fields")
    return value
  }

  private fun config(scope: JSONObject): JSONObject {
    val stored = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key='attendance_recovery_config_v1'", null).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null } ?: throw IllegalStateException("recovery_not_configured")
    // The expiry comparison is strict, so an expiresAt equal to the current time already counts as
    // expired.
    if (stored.getLong("expiresAt") <= System.currentTimeMillis()) throw IllegalArgumentException("recovery_grant_expired")
    // projectId is not compared here, so one grant covers every project of the same company,
    // worker and install key.
    listOf("companyId", "workerId", "installKeyId").forEach { if (stored.getString(it) != scope.getString(it)) throw IllegalArgumentException("recovery_owner_mismatch") }
    return stored
  }

  private fun read(id: String): JSONObject? {
    // A malformed id throws instead of returning null, so callers never query with an unchecked
    // id.
    if (!Regex("[A-Za-z0-9_-]{1,128}").matches(id)) throw IllegalArgumentException("recovery_draft_id_invalid")
    return db.rawQuery("SELECT * FROM attendance_recovery_drafts_v1 WHERE draft_id=?", arrayOf(id)).use { cursor ->
      if (!cursor.moveToFirst()) return null
      val out = JSONObject()
      // Unmapped columns keep their SQL names, which is why phase, epoch, source and
      // checked_through are read under snake_case keys. The column last_sequence surfaces as
      // baselineSequence.
      val names = mapOf("draft_id" to "draftId", "stream_id" to "streamId", "company_id" to "companyId", "worker_id" to "workerId", "project_id" to "projectId", "install_key_id" to "installKeyId", "key_version" to "keyVersion", "key_fingerprint" to "keyFingerprint", "last_pack_id" to "lastPackId", "last_sequence" to "baselineSequence", "activation_id" to "activationId")
      for (i in 0 until cursor.columnCount) {
        val key = names[cursor.getColumnName(i)] ?: cursor.getColumnName(i)
        // Integer columns become Long and NULL becomes JSONObject.NULL; every other type is read
        // as a string.
        out.put(key, if (cursor.isNull(i)) JSONObject.NULL else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) cursor.getLong(i) else cursor.getString(i))
      }
      out
    }
  }

  private fun owned(id: String): JSONObject {
    val draft = read(id) ?: throw IllegalStateException("recovery_draft_missing")
    // Runs the grant check against the draft's own stored owner, so a draft made under another
    // worker or install key is refused.
    config(draft)
    return draft
  }

  /**
   * Null columns such as lastPackId before checking, or activationId before promised, appear as
   * JSON null. draft.get would throw only if a key were absent, and read always emits every
   * column.
   */
  private fun descriptor(draft: JSONObject) = JSONObject().apply {
    listOf("draftId", "phase", "epoch", "streamId", "lastPackId", "baselineSequence", "activationId").forEach { put(it, draft.get(it)) }
  }.toString()

  private fun latest(id: String): JSONObject? =
    db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 WHERE draft_id=? ORDER BY from_sequence DESC LIMIT 1", arrayOf(id)).use { if (it.moveToFirst()) spool.metadata(it.getString(0)) else null }

  /**
   * The call is idempotent per draftId. A stored draft with identical scope returns its current
   * descriptor, and one whose scope differs raises an identity conflict.
   */
  fun begin(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    val input = input(json, scopeFields.plus("draftId").toSet())
    val draftId = input.getString("draftId")
    scopeFields.forEach { if (input.get(it) !is String || input.getString(it).isBlank() || input.getString(it).length > 256) throw IllegalArgumentException("recovery_scope_required") }
    if (!Regex("[A-Za-z0-9_-]{1,128}").matches(input.getString("epoch")) || input.getString("source") !in listOf("native", "offline_v2")) throw IllegalArgumentException("recovery_draft_scope")
    // The grant is checked before the idempotent lookup, so an expired grant rejects even a retry
    // for an existing draft.
    val config = config(input)
    read(draftId)?.let { existing ->
      scopeFields.forEach { if (existing.getString(it) != input.getString(it)) throw IllegalArgumentException("recovery_draft_identity_conflict") }
      return descriptor(existing)
    }
    val values = scopeFields.take(4).map(input::getString).toTypedArray()
    db.beginTransaction()
    try {
      // Only one capturing, checking or promised draft may exist per owner and source. Active and
      // abandoned drafts do not block here.
      if (db.rawQuery("SELECT draft_id FROM attendance_recovery_drafts_v1 WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=?\n        AND source=? AND phase IN ('capturing','checking','promised') LIMIT 1", values + input.getString("source")).use { it.moveToFirst() }) throw IllegalStateException("recovery_draft_already_pending")
      // The inner LIMIT caps the count at 4096 rows, so the check stays bounded. Once 4096 drafts
      // of any owner or phase exist, no new draft can be created.
      if (db.rawQuery("SELECT COUNT(*) FROM (SELECT draft_id FROM attendance_recovery_drafts_v1 LIMIT 4096)", null).use { it.moveToFirst(); it.getInt(0) } >= 4096)
        throw IllegalStateException("recovery_draft_metadata_quota")
      val streamId = AttendanceRecoveryPack.streamId(input)
      // A stream that already has any pack cannot be reused, so an epoch yields at most one draft.
      if (db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 WHERE stream_id=? LIMIT 1", arrayOf(streamId)).use { it.moveToFirst() }) throw IllegalStateException("recovery_draft_epoch_already_used")
      // The key version and fingerprint from the grant are captured at creation; seal later
      // compares them with the current grant.
      db.execSQL("INSERT INTO attendance_recovery_drafts_v1(draft_id,stream_id,company_id,worker_id,project_id,install_key_id,source,epoch,key_version,key_fingerprint,phase,created_at)\n        VALUES(?,?,?,?,?,?,?,?,?,?,'capturing',?)",
        arrayOf<Any>(draftId, streamId, *values) + input.getString("source") + input.getString("epoch") + config.getString("keyVersion") + config.getString("keyFingerprint") + System.currentTimeMillis())
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    return descriptor(requireNotNull(read(draftId)))
  }

  fun beginVerified(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    val input = input(json, (scopeFields + listOf("draftId", "expectedEpoch", "expectedSequence")).toSet())
    if (input.getString("source") != "offline_v2") throw IllegalArgumentException("recovery_draft_scope")
    val expectedSequence = input.getLong("expectedSequence")
    // getDouble differing from getLong rejects fractions: for example, 5.5 reads as 5 but 5.5 is
    // not 5.0. The range stops at 2^53-1, the largest integer a double holds exactly.
    if (input.getDouble("expectedSequence") != expectedSequence.toDouble() || expectedSequence !in 1L..9007199254740991L || !Regex("[A-Za-z0-9_-]{1,128}").matches(input.getString("expectedEpoch"))) throw IllegalArgumentException("recovery_epoch_cursor_invalid")
    config(input)
    val draftId = input.getString("draftId")
    val existing = read(draftId)
    // A matching existing draft does not return early. It goes through the same readiness checks,
    // and begin then returns its descriptor.
    if (existing != null) {
      scopeFields.forEach { if (existing.getString(it) != input.getString(it)) throw IllegalArgumentException("recovery_draft_identity_conflict") }
    }
    // This response is returned whenever the preconditions are not met yet. Returning inside try
    // still runs endTransaction without success, so nothing is written.
    val waiting = JSONObject(mapOf("draftId" to draftId, "phase" to "waiting")).toString()
    val values = scopeFields.take(4).map(input::getString).toTypedArray()
    db.beginTransaction()
    try {
      // Another pending or active draft for this owner means the caller has to wait.
      if (db.rawQuery("SELECT draft_id FROM attendance_recovery_drafts_v1 INDEXED BY idx_attendance_recovery_draft_owner\n        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND draft_id<>?\n        AND (phase IN ('capturing','checking','promised') OR (source='offline_v2' AND phase='active')) LIMIT 1", values + draftId).use { it.moveToFirst() }) return@synchronized waiting
      val completeText = db.rawQuery("SELECT complete_receipt_json FROM attendance_recovery_point_jobs_v1\n        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND status='complete'", values).use {
        if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
      } ?: return@synchronized waiting
      // A receipt over 2048 UTF-8 bytes is an error, not a reason to wait.
      if (completeText.toByteArray(Charsets.UTF_8).size > 2048) throw IllegalStateException("recovery_complete_point_required")
      val receipt = JSONObject(completeText)
      if (receipt.getString("format") != "RecoveryPointV1" || receipt.getString("scope") != "project" || receipt.getString("status") != "complete" ||
        !scopeFields.take(4).all { receipt.getString(it) == input.getString(it) }) throw IllegalStateException("recovery_point_owner")
      val head = receipt.getString("offlineHead")
      // A head pack the spool does not know yet means the caller waits. A known head with the
      // wrong source, state or owner throws instead.
      val metadata = spool.metadata(head) ?: return@synchronized waiting
      if (metadata.getString("source") != "offline_v2" || metadata.getString("state") != "verified" || !scopeFields.take(4).all { metadata.getString(it) == input.getString(it) }) throw IllegalStateException("recovery_point_head_scope")
      val serverEpoch = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?",
        arrayOf(AttendanceRecoveryPoints.epochKey(values[0], values[1], values[3], values[2], "offline_v2"))).use { if (it.moveToFirst()) it.getString(0) else null }
      // Only start when the verified offline head matches the server's epoch cursor exactly.
      if (serverEpoch != input.getString("expectedEpoch") || metadata.getString("epoch") != serverEpoch || metadata.getLong("toSequence") != expectedSequence) return@synchronized waiting
      // The input is copied and the two cursor fields are stripped, so the key set matches the
      // exact set begin demands.
      val beginInput = JSONObject(input.toString())
      beginInput.remove("expectedEpoch")
      beginInput.remove("expectedSequence")
      // JVM monitors are reentrant, so calling begin while already holding the lock does not
      // deadlock. Its transaction nests inside this one.
      val descriptor = begin(beginInput.toString())
      // Only the first creation bumps the owner's point-job revision and sets next_check_at to 0.
      // Retries for an existing draft leave the jobs untouched.
      if (existing == null) db.execSQL("UPDATE attendance_recovery_point_jobs_v1 SET revision=revision+1,next_check_at=0\n        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=?", values)
      db.setTransactionSuccessful()
      return@synchronized JSONObject(descriptor).put("expectedEpoch", serverEpoch).put("expectedSequence", expectedSequence).toString()
    } finally { db.endTransaction() }
  }

  fun seal(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    val input = input(json, setOf("draftId", "plaintext"))
    val draft = owned(input.getString("draftId"))
    val plaintext = input.getString("plaintext")
    val pack = AttendanceRecoveryPack.validate(plaintext)
    // The pack must carry all six scope values of the draft, including source and epoch.
    scopeFields.forEach { if (draft.getString(it) != pack.getString(it)) throw IllegalArgumentException("recovery_draft_scope") }
    val config = config(draft)
    // Spool metadata is looked up by the plaintext hash, so a repeat of the same pack finds its
    // earlier record.
    val existing = spool.metadata(AttendanceRecoveryPack.hash(plaintext))
    // The key-change check applies only to a new pack or one still preparing. A pack already past
    // preparing is not rejected here after the grant's key changes.
    if ((existing == null || existing.getString("state") == "preparing") && (draft.getString("keyVersion") != config.getString("keyVersion") || draft.getString("keyFingerprint") != config.getString("keyFingerprint")))
      throw IllegalArgumentException("recovery_draft_key_changed")
    return spool.sealDraft(plaintext, config.getString("publicKeySpki"), config.getString("keyVersion"), draft.getString("draftId"))
  }

  fun prepareActivation(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    val input = input(json, setOf("draftId", "lastPackId"))
    var draft = owned(input.getString("draftId"))
    val lastPackId = input.getString("lastPackId")
    val phase = draft.getString("phase")
    // Abandoned drafts, and any phase outside these four, cannot be activated.
    if (phase !in listOf("capturing", "checking", "promised", "active")) throw IllegalArgumentException("recovery_draft_abandoned")
    if (phase == "capturing") {
      val head = latest(draft.getString("draftId")) ?: throw IllegalStateException("recovery_draft_empty")
      // The named head must be the draft's latest pack, sealed, with baseline_barrier set to 1,
      // and with a baselineCompleteSequence equal to its toSequence.
      if (head.getString("packId") != lastPackId || head.getString("state") != "sealed" || head.getInt("baseline_barrier") != 1 || head.getLong("baselineCompleteSequence") != head.getLong("toSequence"))
        throw IllegalArgumentException("recovery_draft_baseline_incomplete")
      // Fixes the head and its toSequence as the baseline. The phase guard means only a draft
      // still in capturing moves to checking.
      db.execSQL("UPDATE attendance_recovery_drafts_v1 SET phase='checking',last_pack_id=?,last_sequence=? WHERE draft_id=? AND phase='capturing'", arrayOf(lastPackId, head.getLong("toSequence"), draft.getString("draftId")))
      draft = requireNotNull(read(draft.getString("draftId")))
    } else {
      // Later calls must name the same head. Promised and active drafts return at once, so repeat
      // calls are harmless.
      if (draft.getString("lastPackId") != lastPackId) throw IllegalArgumentException("recovery_draft_head_conflict")
      if (phase == "promised" || phase == "active") return descriptor(draft)
    }
    // checked_through is the resume point. At 0 there is no previous pack; otherwise the pack of
    // this stream that ends at that sequence must exist, or a gap is reported.
    var expected = draft.getLong("checked_through"); var previous: String? = if (expected == 0L) null else
      db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 WHERE stream_id=? AND to_sequence=?", arrayOf(draft.getString("streamId"), expected.toString())).use {
        if (it.moveToFirst()) it.getString(0) else throw IllegalStateException("recovery_draft_gap")
      }; var checkedBytes = 0L
    // At most 10 packs are checked per call, in sequence order after the resume point.
    val packIds = db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 WHERE draft_id=? AND from_sequence>? ORDER BY from_sequence LIMIT 10",
      arrayOf(draft.getString("draftId"), expected.toString())).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    for (packId in packIds) {
      val metadata = spool.metadata(packId) ?: throw IllegalStateException("recovery_draft_pack_missing")
      // Each call checks at most 8388608 bytes. The pack that would cross this budget is left for
      // the next call.
      if (checkedBytes + metadata.getLong("byteLength") > 8388608L) break
      // Each pack must continue the chain exactly: next sequence, previous head, same stream and key.
      val linksChain = metadata.getString("state") == "sealed" && metadata.getLong("fromSequence") == expected + 1 &&
        metadata.optString("previousPackId").takeIf { it != "null" }?.ifEmpty { null } == previous && metadata.getString("streamId") == draft.getString("streamId") &&
        metadata.getString("keyVersion") == draft.getString("keyVersion") && metadata.getString("keyFingerprint") == draft.getString("keyFingerprint") &&
        (metadata.getString("packId") == lastPackId || metadata.isNull("baselineCompleteSequence"))
      if (!linksChain) throw IllegalArgumentException("recovery_draft_chain_invalid")
      spool.verifyDraftFile(metadata)
      checkedBytes += metadata.getLong("byteLength")
      expected = metadata.getLong("toSequence")
      // Progress is stored after each pack outside any transaction. A later failure therefore
      // keeps the packs already checked, and the next call resumes after them.
      db.execSQL("UPDATE attendance_recovery_drafts_v1 SET checked_through=? WHERE draft_id=? AND phase='checking'",
        arrayOf(expected, draft.getString("draftId")))
      previous = packId
    }
    // Example: with baselineSequence 120 and packs 1–50, 51–100 and 101–120, expected reaches 120
    // after the third pack. previous must then be lastPackId, and the draft becomes promised with
    // a random activation id.
    if (expected == draft.getLong("baselineSequence")) {
      if (previous != lastPackId) throw IllegalStateException("recovery_draft_head_conflict")
      db.execSQL("UPDATE attendance_recovery_drafts_v1 SET phase='promised',activation_id=? WHERE draft_id=? AND phase='checking'",
        arrayOf(UUID.randomUUID().toString(), draft.getString("draftId")))
    } else if (packIds.isEmpty()) throw IllegalStateException("recovery_draft_gap")
    return descriptor(requireNotNull(read(draft.getString("draftId"))))
  }

  fun activate(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    val input = input(json, setOf("draftId", "activationId"))
    val id = input.getString("draftId")
    db.beginTransaction()
    try {
      val current = owned(id)
      // The activation id must be the one issued at promised. A repeat on an active draft with the
      // same id succeeds without redoing any work.
      if (current.getString("phase") !in listOf("promised", "active") || input.getString("activationId") != current.getString("activationId"))
        throw IllegalArgumentException("recovery_draft_activation_conflict")
      if (current.getString("phase") == "promised") {
        db.execSQL("UPDATE attendance_recovery_drafts_v1 SET phase='active' WHERE draft_id=? AND phase='promised'", arrayOf(id))
        val points = AttendanceRecoveryPoints(context, AttendanceRecoveryHttpTransport)
        // The source epoch is recorded inside the same transaction. If this call throws,
        // setTransactionSuccessful is skipped and the phase update rolls back.
        points.rememberSourceEpoch(JSONObject(mapOf("packId" to current.getString("lastPackId"))).toString())
      }
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    return descriptor(requireNotNull(read(id)))
  }

  fun abandon(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    val id = input(json, setOf("draftId")).getString("draftId")
    // An unknown id reports abandoned without writing anything.
    val draft = read(id) ?: return JSONObject(mapOf("draftId" to id, "phase" to "abandoned")).toString()
    config(draft)
    // Promised and active drafts are protected. Repeating abandon on an abandoned draft just
    // returns its descriptor.
    if (draft.getString("phase") !in listOf("capturing", "checking", "abandoned")) throw IllegalArgumentException("recovery_draft_protected")
    db.execSQL("UPDATE attendance_recovery_drafts_v1 SET phase='abandoned' WHERE draft_id=? AND phase IN ('capturing','checking')", arrayOf(draft.getString("draftId")))
    return descriptor(requireNotNull(read(draft.getString("draftId"))))
  }

  fun cleanupAbandoned(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
    // The limit is clamped, so 50 becomes 10 and 0 becomes 1.
    val limit = input(json, setOf("limit")).getInt("limit").coerceIn(1, 10)
    val due = System.currentTimeMillis(); var removed = 0; var refunded = 0L; var examined = 0L
    // Selects due packs of abandoned drafts that are still preparing, sealed or pending garbage
    // collection.
    val rows = db.rawQuery("SELECT p.pack_id FROM attendance_recovery_drafts_v1 d INDEXED BY idx_attendance_recovery_draft_gc\n      JOIN attendance_recovery_packs_v1 p INDEXED BY idx_attendance_recovery_draft_pack_gc ON p.draft_id=d.draft_id\n      WHERE d.phase='abandoned' AND p.next_gc_at<=? AND p.state IN ('preparing','sealed','gc_pending') LIMIT ?",
      arrayOf(due.toString(), limit.toString())).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    for (packId in rows) {
      // A pack without spool metadata is skipped and not rescheduled.
      val metadata = spool.metadata(packId) ?: continue
      // Bytes examined are capped at 8388608 per call, counting packs whose removal fails.
      if (examined + metadata.getLong("byteLength") > 8388608L) break
      examined += metadata.getLong("byteLength")
      try { refunded += spool.removeAbandonedDraftPack(packId); removed++ } catch (_: Exception) {
        // Exponential backoff starting at 30 seconds, capped at one hour.
        val attempts = minOf(128, metadata.getInt("gc_attempts") + 1)
        // Delays run 30 s for attempt 1, 60 s for 2 and 480 s for 5. At attempt 8 the delay is
        // 3,840,000 ms, capped to 3,600,000; the shift stops at 7, and the attempt counter stops
        // at 128.
        val delay = minOf(3_600_000L, 30_000L * (1L shl minOf(attempts - 1, 7)))
        db.execSQL("UPDATE attendance_recovery_packs_v1 SET next_gc_at=?,gc_attempts=? WHERE pack_id=?", arrayOf(due + delay, attempts, packId))
      }
    }
    // refundedBytes sums what removeAbandonedDraftPack returned for each pack it removed.
    JSONObject(mapOf("removed" to removed, "refundedBytes" to refunded, "examinedBytes" to examined)).toString()
  }
}
