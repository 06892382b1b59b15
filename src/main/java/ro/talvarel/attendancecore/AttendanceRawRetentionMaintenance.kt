/*
 * Retires expired raw rows from attendance and activity tables inside one SQLite transaction, with
 * a process-wide lock and secure_delete turned on while it runs. run first calls the caller's
 * singleton scrub. It then gathers candidates from every table, sorts them by derived capture
 * time, and deletes or blanks each one while the shared Budget allows. singleton rewrites one JSON
 * snapshot row through a scrub function and charges the same Budget. After commit, run tries a
 * passive WAL checkpoint and returns counts and checkpoint state as a map.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Looper

object AttendanceRawRetentionMaintenance {
    /**
     * bytesSql is an SQL expression that gives the size charged to the budget. eligibilitySql adds
     * a filter to the expiry test. keepRetiredRow chooses between blanking the row and deleting
     * it.
     */
    data class Table(
        val name: String,
        val id: String,
        val bytesSql: String,
        val keepRetiredRow: Boolean = false,
        val eligibilitySql: String = "1=1"
    )

    private val lock = Any()
    val attendanceTables = listOf(
        Table("attendance_location_proof_outbox", "sample_id", "96"),
        Table("attendance_decision_evidence", "evidence_id", "COALESCE(LENGTH(CAST(geometry_result_json AS BLOB)),0)+COALESCE(LENGTH(CAST(candidate_list_json AS BLOB)),0)+COALESCE(LENGTH(CAST(health_digest_json AS BLOB)),0)"),
        Table("attendance_event_log", "event_id", "LENGTH(CAST(payload_json AS BLOB))", keepRetiredRow = false, eligibilitySql = "committed_at IS NULL AND event_type IN ('PROVIDER_LOCATION_SNAPSHOT','FIELD_SEARCH_EVALUATION_COMPLETED','FIELD_SEARCH_NO_CANDIDATE')")
    )
    val activityTables = listOf(
        Table("activity_recognition_sync_outbox", "outbox_id", "LENGTH(CAST(payload_json AS BLOB))", keepRetiredRow = true)
    )

    fun run(
        db: SQLiteDatabase,
        clock: AttendanceRawRetention.Clock,
        tables: List<Table>,
        budget: Budget,
        singletonScrub: (SQLiteDatabase, Budget) -> Unit
    ): Map<String, Any> = synchronized(lock) {
        /**
         * The database is left untouched here. Marking the budget as pending tells the caller that
         * work is still owed.
         */
        if (Looper.myLooper() == Looper.getMainLooper() || db.inTransaction()) {
            budget.pending = true
            return mapOf("status" to "deferred", "reason" to "unsafe_transaction_or_main_thread")
        }
        db.beginTransaction()
        var retired = 0
        var previousSecureDelete: Int? = null
        try {
            // The current secure_delete value is saved so it can be put back. Any value outside
            // 0..2 fails the check and aborts before anything changes.
            previousSecureDelete = db.rawQuery("PRAGMA main.secure_delete", null).use { cursor ->
                check(cursor.moveToFirst())
                cursor.getInt(0).also { check(it in 0..2) }
            }
            setSecureDelete(db, 1)
            val expired = AttendanceRawRetention.expiredSql(clock)
            singletonScrub(db, budget)
            val allCandidates = tables.flatMap { table ->
                val rows = mutableListOf<Candidate>()
                // One row more than the per-run row budget is fetched so leftover work is detectable.
                db.rawQuery(
                    "SELECT ${table.id},${table.bytesSql},raw_expires_at_utc,raw_capture_elapsed_ms FROM ${table.name} WHERE ${expired.text} AND (${table.eligibilitySql}) AND COALESCE(raw_retired_reason,'')<>? ORDER BY raw_expires_at_utc,raw_capture_elapsed_ms,${table.id} LIMIT ?",
                    (expired.args + "raw_retention_expired" + "251").toTypedArray()
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // Ordering key: capture time derived from the expiry (minus 30 days) or the elapsed-time stamp.
                        val captureTime = when {
                            // Capture time becomes the expiry time minus
                            // AttendanceRawRetention.PERIOD_MS.
                            !cursor.isNull(2) -> cursor.getLong(2) - AttendanceRawRetention.PERIOD_MS
                            // Elapsed stamps map to wall time. For example, with trusted now
                            // 1,000,000, elapsedMs 500,000 and a stamp of 400,000, the capture
                            // time is 1,000,000 - 100,000 = 900,000.
                            !cursor.isNull(3) && clock.trustedNowUtc != null -> clock.trustedNowUtc!! - (clock.elapsedMs - cursor.getLong(3))
                            !cursor.isNull(3) -> cursor.getLong(3)
                            else -> Long.MIN_VALUE
                        }
                        rows += Candidate(table, cursor.getString(0), cursor.getLong(1), captureTime)
                    }
                }
                rows
            }.sortedWith(compareBy<Candidate> { it.originalOrder }.thenBy { it.table.name }.thenBy { it.id })
            allCandidates.forEach { candidate ->
                val table = candidate.table
                val id = candidate.id
                // A refused candidate is skipped and the budget stays pending. Later candidates
                // are still offered.
                if (!budget.take(candidate.bytes)) return@forEach
                // The update or delete repeats the selection filters. A row that changed after the
                // scan therefore counts 0 instead of being retired.
                val where = "${table.id}=? AND ${expired.text} AND (${table.eligibilitySql}) AND COALESCE(raw_retired_reason,'')<>?"
                val args = (listOf(id) + expired.args + "raw_retention_expired").toTypedArray()
                // A kept row has its payload replaced by "{}". Its raw_retired_reason then
                // excludes it from later scans.
                val updated = if (table.keepRetiredRow) {
                    val values = ContentValues().apply {
                        put("payload_json", "{}")
                        put("state", "retention_expired")
                        putNull("next_retry_at")
                        put("raw_retired_reason", "raw_retention_expired")
                        if (clock.trustedNowUtc == null) putNull("raw_retired_at_utc") else put("raw_retired_at_utc", clock.trustedNowUtc)
                    }
                    db.update(table.name, values, where, args)
                } else {
                    db.delete(table.name, where, args)
                }
                retired += updated
            }
            setSecureDelete(db, previousSecureDelete)
            // Clearing the saved value stops the finally block from restoring it a second time. On
            // an exception the finally restores it before endTransaction rolls back.
            previousSecureDelete = null
            db.setTransactionSuccessful()
        } finally {
            try {
                previousSecureDelete?.let { setSecureDelete(db, it) }
            } finally {
                db.endTransaction()
            }
        }
        /**
         * Any failure of the checkpoint query becomes null. Column 0 is SQLite's busy flag, and 0
         * means the checkpoint was not blocked.
         */
        val checkpoint = runCatching {
            db.rawQuery("PRAGMA main.wal_checkpoint(PASSIVE)", null).use { cursor ->
                check(cursor.moveToFirst())
                listOf(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2))
            }
        }.getOrNull()
        val checkpointCompleted = checkpoint?.get(0)?.toLong() == 0L
        /**
         * checkpointBusy is also true when no checkpoint result was read.
         */
        return mapOf(
            "status" to "logical_retirement_completed",
            "retiredRows" to retired,
            "processedRows" to budget.rows,
            "processedPayloadBytes" to budget.bytes,
            "cleanupPending" to budget.pending,
            "checkpointObserved" to (checkpoint != null),
            "checkpointBusy" to !checkpointCompleted,
            "walCleanupPending" to true,
            "physicalErasureCertified" to false
        )
    }

    private fun setSecureDelete(db: SQLiteDatabase, value: Int) {
        check(value in 0..2)
        db.rawQuery("PRAGMA main.secure_delete=$value", null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) != value) {
                throw IllegalStateException("raw_retention_secure_delete_setting_unverified")
            }
        }
    }

    fun singleton(
        db: SQLiteDatabase,
        table: String,
        column: String,
        budget: Budget,
        scrub: (Map<String, Any?>) -> Map<String, Any?>
    ): Boolean {
        // The length is read before the text so an oversized value is never loaded. A missing row
        // or NULL column returns false.
        val length = db.rawQuery("SELECT LENGTH(CAST($column AS BLOB)) FROM $table WHERE snapshot_id=1", null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null else cursor.getLong(0)
        } ?: return false
        // For example, with 4,000,000 bytes already used, a 300,000-byte value exceeds the 194,304
        // bytes left, so the budget is marked pending.
        if (length > 4194304L || length > 4194304L - budget.bytes) {
            budget.pending = true
            return false
        }
        val raw = db.rawQuery("SELECT $column FROM $table WHERE snapshot_id=1", null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null else cursor.getString(0)
        } ?: return false
        val original = ActivityRecognitionJson.parseJsonMap(raw)
        val scrubbed = scrub(original)
        // A scrub that changes nothing costs no budget and writes nothing.
        if (scrubbed == original) return false
        if (!budget.take(length)) return false
        val values = ContentValues().apply { put(column, ActivityRecognitionJson.mapToJson(scrubbed).toString()) }
        val updated = db.update(table, values, "snapshot_id=1", null)
        return updated > 0
    }

    class Budget {
        var rows: Int = 0
            private set
        var bytes: Long = 0
            private set
        var pending: Boolean = false

        /**
         * This accepts at most 250 rows and 4,194,304 bytes in total. For example, with 4,100,000
         * bytes used, a size of 100,000 fits and a size of 100,000,000 is refused. Negative sizes
         * are refused and also set pending.
         */
        fun take(size: Long): Boolean {
            if (size >= 0 &&
                rows < 250 &&
                size <= 4194304L - bytes
            ) {
                rows++
                bytes += size
                return true
            }
            pending = true
            return false
        }
    }

    /**
     * originalOrder holds the capture time derived during the scan, or Long.MIN_VALUE when neither
     * stamp exists.
     */
    private data class Candidate(val table: Table, val id: String, val bytes: Long, val originalOrder: Long)
}
