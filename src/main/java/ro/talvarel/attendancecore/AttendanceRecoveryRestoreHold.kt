/*
 * Keeps one restore-hold record as JSON in a single attendance_schema_meta row. Acquiring or
 * releasing the hold must run inside the caller's transaction. Acquire and release validate the
 * five scope fields, compare them with the stored record, and refuse to hold while local
 * attendance data exists. read rebuilds a checked map from the stored JSON, and isHeld treats any
 * failure there as still held, which blocks capture.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

internal object AttendanceRecoveryRestoreHold {
  const val KEY = "attendance_restore_hold_v1"
  const val REASON = "attendance_restore_held"

  /**
   * Every scope map must carry exactly these keys, and requireSame compares nothing else.
   */
  private val scopeKeys = setOf("companyId", "workerId", "installKeyId", "restoreId", "candidateHash")

  fun scope(input: Map<String, Any?>): Map<String, String> {
    // Comparing the key sets rejects both missing and extra keys.
    require(input.keys == scopeKeys) { "restore_hold_scope_invalid" }
    // Each value must be a non-blank String of at most 256 characters. Null or non-String values
    // end in IllegalStateException, not IllegalArgumentException.
    val scope = scopeKeys.associateWith { key ->
      (input[key] as? String)?.takeIf { it.isNotBlank() && it.length <= 256 }
        ?: error("restore_hold_scope_invalid")
    }
    // candidateHash must be exactly 64 lowercase hex characters, so uppercase fails.
    require(scope.getValue("candidateHash").matches(Regex("[a-f0-9]{64}"))) { "restore_hold_scope_invalid" }
    return scope
  }

  fun read(db: SQLiteDatabase): Map<String, Any?>? {
    return db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?", arrayOf(KEY)).use { cursor ->
      if (!cursor.moveToFirst()) return null
      // Any JSON parse failure, including a null column value, becomes restore_hold_corrupt.
      val parsed = runCatching { JSONObject(cursor.getString(0)) }.getOrElse { error("restore_hold_corrupt") }
      if (parsed.optInt("version") != 1 || parsed.optString("status") !in listOf("held", "released")) {
        error("restore_hold_corrupt")
      }
      // A key missing from the JSON gives opt null, which fails the String check, so stored
      // records get the same validation as caller input.
      val scope = scope(scopeKeys.associateWith { key -> parsed.opt(key) })
      val acquiredAt = parsed.optLong("acquiredAt").takeIf { it > 0 } ?: error("restore_hold_corrupt")
      // A released record also needs a positive releasedAt and a known outcome. The map is rebuilt
      // from checked fields, so extra JSON keys are dropped.
      if (parsed.getString("status") == "released") {
        val releasedAt = parsed.optLong("releasedAt").takeIf { it > 0 } ?: error("restore_hold_corrupt")
        val outcome = parsed.optString("outcome")
        if (outcome !in listOf("cancelled", "activated")) error("restore_hold_corrupt")
        return scope + mapOf("version" to 1, "status" to "released", "acquiredAt" to acquiredAt, "releasedAt" to releasedAt, "outcome" to outcome)
      }
      scope + mapOf("version" to 1, "status" to "held", "acquiredAt" to acquiredAt)
    }
  }

  // An unreadable or corrupt hold record counts as held.
  fun isHeld(db: SQLiteDatabase): Boolean {
    return runCatching { read(db)?.get("status") == "held" }.getOrDefault(true)
  }

  fun requireCaptureAllowed(db: SQLiteDatabase) {
    check(!isHeld(db)) { REASON }
  }

  /**
   * Only scope keys are compared. Status, timestamps and outcome may differ.
   */
  fun requireSame(record: Map<String, Any?>, scope: Map<String, String>) {
    scopeKeys.forEach { key ->
      check(record[key] == scope[key]) { "restore_hold_scope_changed" }
    }
  }

  private fun write(db: SQLiteDatabase, record: Map<String, Any?>, now: Long) {
    // Only the acquire and release paths call this, and both have already checked for a
    // transaction.
    check(db.inTransaction()) { "restore_hold_transaction_required" }
    db.execSQL(
      "INSERT OR REPLACE INTO attendance_schema_meta(meta_key,meta_value,updated_at) VALUES(?,?,?)",
      arrayOf(KEY, JSONObject(record).toString(), now),
    )
  }

  fun acquireTx(db: SQLiteDatabase, scope: Map<String, String>, now: Long): Map<String, Any?> {
    check(db.inTransaction()) { "restore_hold_transaction_required" }
    val existing = read(db)
    existing?.let {
      // A released hold for a different restoreId does not block. For example, released A followed
      // by acquire B passes and overwrites it. Reusing A's restoreId after release throws
      // restore_hold_already_released if the scope matches.
      if (it["status"] == "held" || it["restoreId"] == scope["restoreId"]) {
        requireSame(it, scope)
        check(it["status"] == "held") { "restore_hold_already_released" }
      }
    }
    // These checks also run when an existing hold is re-acquired. Any row in these tables refuses
    // the hold.
    for (table in listOf("attendance_sync_outbox","attendance_session_projection","attendance_session_projection_quarantine")) {
      check(db.rawQuery("SELECT 1 FROM $table LIMIT 1", null).use { it.moveToFirst() }.not()) { "restore_hold_local_data" }
    }
    // Any committed check-in, checkout or interruption event also counts as local data.
    val localEventExists = db.rawQuery("""SELECT 1 FROM attendance_event_log WHERE event_type IN
      ('SHADOW_CHECKIN_COMMITTED','MANUAL_CHECKIN_COMMITTED','MANUAL_CHECKOUT_COMMITTED',
       'FORCE_CHECKOUT_COMMITTED','SESSION_INTERRUPTED_COMMITTED','SHADOW_CHECKOUT_PENDING_STARTED',
       'SHADOW_CHECKOUT_CANCELLED_REENTRY','SHADOW_CHECKOUT_COMMITTED') LIMIT 1""", null).use { it.moveToFirst() }
    check(!localEventExists) { "restore_hold_local_data" }
    // Re-acquiring a matching hold returns the stored record, keeping its original acquiredAt.
    if (existing != null && existing["status"] == "held") return existing
    val held = scope + mapOf("version" to 1, "status" to "held", "acquiredAt" to now)
    write(db, held, now)
    return held
  }

  fun releaseTx(db: SQLiteDatabase, scope: Map<String, String>, outcome: String, now: Long): Map<String, Any?> {
    check(db.inTransaction()) { "restore_hold_transaction_required" }
    require(outcome in listOf("cancelled", "activated")) { "restore_hold_outcome_invalid" }
    val existing = read(db) ?: error("restore_hold_missing")
    requireSame(existing, scope)
    // Repeating a release with the same outcome returns the stored record unchanged. A different
    // outcome throws.
    if (existing["status"] == "released") {
      check(existing["outcome"] == outcome) { "restore_hold_outcome_changed" }
      return existing
    }
    // Scope and acquiredAt are carried over from the stored record.
    val released = existing + mapOf("status" to "released", "outcome" to outcome, "releasedAt" to now)
    write(db, released, now)
    return released
  }
}
