/*
 * Records changes to sync-outbox rows as per-stream change logs, one stream per company, worker
 * and project, then pages those logs out and prunes them. Each outbox change becomes a numbered
 * entry: captureOutboxTx reads and checks the row, and appendTx assigns the stream's next sequence
 * number. captureBaselinePage walks every outbox row of a worker in pages, then writes a barrier
 * entry into each stream that has no baseline yet. readPackPage serves a run of entries with no
 * gaps after a cursor. pruneVerifiedPrefix deletes a leading run of entries only when a
 * short-lived proof matches the stored config, epoch and selected draft.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class AttendanceRecoveryNativeCapture(private val context: Context) {
    /**
     * Looks up the shared helper's writable database on every access, so each method keeps it in a
     * local before opening its transaction.
     */
    private val db: SQLiteDatabase
        get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase

    /**
     * Throws unless the caller already holds a transaction on the same database, because
     * captureOutboxTx requires one.
     */
    fun captureOutboxInTransaction(outboxId: String): Boolean =
        captureOutboxTx(db, outboxId)

    /**
     * Returns how many entries were deleted. It returns 0 without touching the database when there
     * is no proof or the limit is not positive. Any failed check throws before a write, and
     * endTransaction then rolls the transaction back.
     */
    internal fun pruneVerifiedPrefix(scope: JSONObject, proof: JSONObject?, requestedLimit: Int): Int {
        if (proof == null || requestedLimit <= 0) return 0
        val db = db
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            // The proof must expire strictly in the future and at most 30 seconds from now.
            if (proof.getInt("version") != 1 || proof.getString("source") != "native" ||
                proof.getLong("expiresAt") <= now || proof.getLong("expiresAt") - now > 30_000L
            ) throw IllegalStateException("recovery_prune_scope")
            // The proof must name the same company, worker, project, install key, source and epoch
            // as the scope. A key missing from either object makes getString throw.
            listOf("companyId", "workerId", "projectId", "installKeyId", "source", "epoch")
                .forEach { key -> if (proof.getString(key) != scope.getString(key)) throw IllegalStateException("recovery_prune_scope") }
            // The stored recovery config must exist, must not have expired, and must belong to the
            // same company, worker and install key.
            val config = db.rawQuery(
                "SELECT meta_value FROM attendance_schema_meta WHERE meta_key='attendance_recovery_config_v1'", null
            ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else throw IllegalStateException("recovery_not_configured") }
            if (config.getLong("expiresAt") <= now) throw IllegalStateException("recovery_prune_scope")
            listOf("companyId", "workerId", "installKeyId").forEach { key ->
                if (config.getString(key) != scope.getString(key)) throw IllegalStateException("recovery_prune_scope")
            }
            // Null when no native epoch is stored, which can never equal the proof's oldEpoch
            // string, so pruning is refused.
            val liveEpoch = db.rawQuery(
                "SELECT meta_value FROM attendance_schema_meta WHERE meta_key='attendance_recovery_native_epoch_v1'", null
            ).use { if (it.moveToFirst()) it.getString(0) else null }
            val key = arrayOf(scope.getString("companyId"), scope.getString("workerId"), scope.getString("projectId"))
            val selected = AttendanceRecoveryNativeRebase(context).selected(scope)
                ?: throw IllegalStateException("recovery_prune_epoch")
            val throughSequence = proof.getLong("throughSequence")
            // The proof is accepted only if it describes the current selected draft exactly: its
            // epoch, draft id, cut sequence, wire sequence and last pack id. throughSequence
            // becomes the upper bound for deletion.
            if (liveEpoch != proof.getString("oldEpoch") || selected.getString("epoch") != scope.getString("epoch") ||
                selected.getString("draft_id") != proof.getString("draftId") ||
                selected.getLong("native_cut_sequence") != throughSequence ||
                selected.getLong("native_wire_sequence") != proof.getLong("baselineSequence") ||
                selected.getString("native_last_pack_id") != proof.getString("baselinePackId")
            ) throw IllegalStateException("recovery_prune_epoch")
            var count = 0; var bytes = 0L; var lastSequence = 0L
            db.rawQuery(
                """SELECT sequence,length(CAST(record_json AS BLOB)) FROM attendance_recovery_native_changes_v1
        WHERE company_id=? AND worker_id=? AND project_id=? AND sequence<=? ORDER BY sequence LIMIT ?""",
                arrayOf(key[0], key[1], key[2], throughSequence.toString(), requestedLimit.coerceIn(1, 200).toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Counts from the lowest sequence upward. A row of zero length, or one that
                    // would push the total past the pack byte limit, ends the run. Example: with a
                    // limit of 500, the query returns at most 200 rows.
                    val size = cursor.getLong(1)
                    // Stop once the pruned records would exceed the pack byte budget.
                    if (size < 1 || bytes + size > AttendanceRecoveryPack.MAX_PLAIN_BYTES) break
                    bytes += size; count++; lastSequence = cursor.getLong(0)
                }
            }
            // The rows are read in ascending order from the start of the stream, so deleting up to
            // lastSequence removes exactly the rows that were counted.
            if (count > 0) db.execSQL(
                "DELETE FROM attendance_recovery_native_changes_v1 WHERE company_id=? AND worker_id=? AND project_id=? AND sequence<=?",
                arrayOf(key[0], key[1], key[2], lastSequence.toString())
            )
            db.setTransactionSuccessful()
            return count
        } finally { db.endTransaction() }
    }

    /**
     * Returns null when the cursor has caught up. It throws when the cursor is past the stream's
     * end, when a sequence is missing, or when one record cannot fit in a pack. The transaction
     * gives one consistent view of the streams row and the changes rows.
     */
    fun readPackPage(companyId: String, workerId: String, projectId: String, afterSequence: Long): JSONObject? {
        if (listOf(companyId, workerId, projectId).any(String::isBlank) || afterSequence < 0L) {
            throw IllegalArgumentException("recovery_cursor_invalid")
        }
        val db = db
        db.beginTransaction()
        try {
            val args = arrayOf(companyId, workerId, projectId)
            // A missing stream row is an error, not an empty page. baseline_sequence stays null
            // until captureBaselinePage sets it.
            val (next, baseline) = db.rawQuery(
                """SELECT next_sequence,baseline_sequence FROM attendance_recovery_native_streams_v1
        WHERE company_id=? AND worker_id=? AND project_id=?""",
                args
            ).use { if (it.moveToFirst()) it.getLong(0) to (if (it.isNull(1)) null else it.getLong(1))
                else throw IllegalStateException("recovery_stream_missing") }
            if (afterSequence > next) throw IllegalStateException("recovery_cursor_ahead")
            // next_sequence is the last sequence assigned, so a cursor equal to it has nothing
            // left to read.
            if (afterSequence == next) { db.setTransactionSuccessful(); return null }
            // The budget starts at 4096, so records fill the pack byte limit minus that reserve.
            var bytes = 4096
            val records = JSONArray()
            // The SQL returns NULL in place of any record_json larger than 700000 bytes, so the
            // oversized text is never loaded.
            db.rawQuery(
                """SELECT sequence,source_table,record_id,change_kind,
        CASE WHEN length(CAST(record_json AS BLOB))<=700000 THEN record_json ELSE NULL END
        FROM attendance_recovery_native_changes_v1 WHERE company_id=? AND worker_id=? AND project_id=? AND sequence>? ORDER BY sequence LIMIT 200""",
                arrayOf(*args, afterSequence.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val sequence = cursor.getLong(0)
                    // Each row must be exactly one past the previous one. Example: afterSequence
                    // 10 expects 11, 12, 13 and so on, so a pruned or missing entry throws.
                    if (sequence != afterSequence + records.length() + 1L) throw IllegalStateException("recovery_sequence_gap")
                    // An oversized record closes a page that already has entries, so the next page
                    // starts with it. As the first record of a page, it throws.
                    if (cursor.isNull(4)) { if (records.length() > 0) break else throw IllegalStateException("recovery_record_too_large") }
                    val recordObject = JSONObject(mapOf("sequence" to sequence, "sourceTable" to cursor.getString(1),
                        "recordId" to cursor.getString(2), "changeKind" to cursor.getString(3),
                        "record" to JSONObject(cursor.getString(4))))
                    // The size is the UTF-8 length of the serialized entry plus one byte.
                    val size = recordObject.toString().toByteArray(Charsets.UTF_8).size + 1
                    if (bytes + size <= AttendanceRecoveryPack.MAX_PLAIN_BYTES) { records.put(recordObject); bytes += size }
                    else if (records.length() > 0) break else throw IllegalStateException("recovery_record_too_large")
                }
            }
            // The stream says entries exist beyond the cursor, so finding none means they are
            // missing.
            if (records.length() <= 0) throw IllegalStateException("recovery_sequence_gap")
            // Example: afterSequence 10 with three records gives sequences 11 to 13. A baseline of
            // 12 is reported, while a baseline of 14 is not yet covered and becomes null.
            val to = afterSequence + records.length()
            val result = JSONObject(mapOf("fromSequence" to afterSequence + 1, "toSequence" to to,
                "records" to records, "baselineCompleteSequence" to baseline?.takeIf { it <= to }))
            db.setTransactionSuccessful()
            return result
        } finally { db.endTransaction() }
    }

    /**
     * Each call does one step. It scans outbox rows until the source is complete, then places a
     * barrier in each stream, 50 streams per call. It returns JSON with the number of rows tried,
     * whether the baseline is complete, and the running count of invalid rows.
     */
    fun captureBaselinePage(companyId: String, workerId: String, requestedLimit: Int): String {
        if (companyId.isBlank() || workerId.isBlank()) {
            throw IllegalArgumentException("recovery_owner_required")
        }
        val limit = requestedLimit.coerceIn(1, 200)
        val db = db
        db.beginTransaction()
        try {
            // Creates the progress row on the first call. Afterwards the insert is ignored and the
            // stored progress is kept.
            db.execSQL(
                "INSERT OR IGNORE INTO attendance_recovery_native_baselines_v1(company_id,worker_id) VALUES(?,?)",
                arrayOf(companyId, workerId)
            )
            val baseline = db.rawQuery(
                """SELECT after_key,source_complete,finalized_project,complete,invalid_rows
        FROM attendance_recovery_native_baselines_v1 WHERE company_id=? AND worker_id=?""",
                arrayOf(companyId, workerId)
            ).use {
                if (!it.moveToFirst()) throw IllegalStateException("Check failed.")
                Progress(
                    it.getString(0),
                    it.getInt(1) != 0,
                    it.getString(2),
                    it.getInt(3) != 0,
                    it.getInt(4)
                )
            }
            var invalid = baseline.invalidRows
            var captured = 0
            // First phase: capture the next page of outbox ids after afterKey. This phase leaves
            // the stored complete flag unchanged.
            val complete = if (!baseline.sourceComplete) {
                val ids = db.rawQuery(
                    """SELECT outbox_id FROM attendance_sync_outbox INDEXED BY idx_attendance_native_recovery_source
        WHERE company_id=? AND worker_id=? AND outbox_id>? ORDER BY outbox_id LIMIT ?""",
                    arrayOf(companyId, workerId, baseline.afterKey, limit.toString())
                ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
                // Every id counts as captured. Rows that captureOutboxTx rejects also add to
                // invalid, which persists across calls.
                ids.forEach { id ->
                    if (!captureOutboxTx(db, id)) invalid++
                    captured++
                }
                val last = ids.lastOrNull()
                // A page shorter than the limit means the outbox is used up. Example: a limit of
                // 200 with 150 ids sets source_complete to 1. An empty page keeps afterKey.
                db.execSQL(
                    """UPDATE attendance_recovery_native_baselines_v1
        SET after_key=?,source_complete=?,invalid_rows=? WHERE company_id=? AND worker_id=?""",
                    arrayOf(last ?: baseline.afterKey, if (ids.size < limit) 1 else 0, invalid, companyId, workerId)
                )
                baseline.complete
            } else {
                // Second phase: after the source is complete, list up to 50 streams after
                // finalizedProject.
                val projects = db.rawQuery(
                    """SELECT project_id,next_sequence,baseline_sequence FROM attendance_recovery_native_streams_v1
        WHERE company_id=? AND worker_id=? AND project_id>? ORDER BY project_id LIMIT 50""",
                    arrayOf(companyId, workerId, baseline.finalizedProject)
                ).use { cursor ->
                    buildList { while (cursor.moveToNext()) add(Triple(cursor.getString(0), cursor.getLong(1), !cursor.isNull(2))) }
                }
                // A barrier is written only for streams with no baseline, and only if no invalid
                // rows were recorded. Its captured_through is next_sequence as read before the
                // barrier is appended.
                projects.forEach { (projectId, sequence, hasBaseline) ->
                    if (!hasBaseline && invalid <= 0) {
                        val marker = JSONObject(linkedMapOf(
                            "company_id" to companyId,
                            "worker_id" to workerId,
                            "project_id" to projectId,
                            "captured_through" to sequence
                        ))
                        appendTx(db, marker, "recovery_barrier_v1", "baseline_complete", "upsert")
                        // After appendTx, next_sequence is the barrier's own sequence, so
                        // readPackPage reports the baseline once a page reaches the barrier.
                        db.execSQL(
                            """UPDATE attendance_recovery_native_streams_v1
        SET baseline_sequence=next_sequence WHERE company_id=? AND worker_id=? AND project_id=?""",
                            arrayOf(companyId, workerId, projectId)
                        )
                    }
                }
                // A short list means the last stream was reached. finalized_project then goes back
                // to the empty string, otherwise to the last project listed. Any invalid row keeps
                // complete false.
                val exhausted = projects.size < 50
                val complete = (baseline.complete || exhausted) && invalid == 0
                db.execSQL(
                    """UPDATE attendance_recovery_native_baselines_v1
        SET finalized_project=?,complete=? WHERE company_id=? AND worker_id=?""",
                    arrayOf(if (exhausted) "" else projects.last().first, if (complete) 1 else 0, companyId, workerId)
                )
                complete
            }
            db.setTransactionSuccessful()
            return JSONObject(
                mapOf("captured" to captured, "complete" to complete, "invalidRows" to invalid)
            ).toString()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A snapshot of one baseline progress row, read at the start of captureBaselinePage.
     */
    private data class Progress(
        val afterKey: String,
        val sourceComplete: Boolean,
        val finalizedProject: String,
        val complete: Boolean,
        val invalidRows: Int
    )

    companion object {
        /**
         * Returns false when the outbox row is missing or fails the checks in readOutboxRecord. It
         * returns true when the row was recorded, or when it was already recorded with the same
         * content.
         */
        fun captureOutboxTx(db: SQLiteDatabase, outboxId: String): Boolean {
            if (!db.inTransaction()) {
                throw IllegalStateException("native_recovery_capture_requires_transaction")
            }
            val row = readOutboxRecord(db, outboxId) ?: return false
            val json = row.toString()
            val digest = AttendanceRecoveryPack.hash(json)
            val previous = db.rawQuery(
                """SELECT last_digest,last_record_json FROM attendance_recovery_native_rows_v1
        WHERE outbox_id=?""",
                arrayOf(outboxId)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1)
                else null
            }
            // The digest of the row's JSON text is the same as last time, so the row is unchanged
            // and nothing is appended.
            if (previous?.first == digest) return true
            if (previous != null) {
                val old = JSONObject(previous.second)
                // A row that moved to another stream leaves a tombstone in its old one.
                if (listOf("company_id", "worker_id", "project_id").any {
                        old.getString(it) != row.getString(it)
                    }
                ) appendTx(db, old, "attendance_sync_outbox", outboxId, "tombstone")
            }
            // The upsert goes to the row's current stream. The rows table then stores the digest
            // and JSON that the next call compares against.
            appendTx(db, row, "attendance_sync_outbox", outboxId, "upsert")
            db.execSQL(
                """INSERT OR REPLACE INTO attendance_recovery_native_rows_v1(
        outbox_id,company_id,worker_id,project_id,last_digest,last_record_json)
        VALUES(?,?,?,?,?,?)""",
                arrayOf(
                    outboxId,
                    row.getString("company_id"),
                    row.getString("worker_id"),
                    row.getString("project_id"),
                    digest,
                    json
                )
            )
            return true
        }

        /**
         * Returns the outbox row in a fixed key order, or null when the row is missing or invalid.
         * The payload is read only if its byte length is within maxPayloadBytes, and the default
         * places no bound on it.
         */
        internal fun readOutboxRecord(
            db: SQLiteDatabase,
            outboxId: String,
            maxPayloadBytes: Long = Long.MAX_VALUE
        ): JSONObject? = db.rawQuery(
            """SELECT outbox_id,company_id,worker_id,operation_id,
        CASE WHEN length(CAST(payload_json AS BLOB))<=CAST(? AS INTEGER) THEN payload_json ELSE NULL END,state,created_at
        FROM attendance_sync_outbox WHERE outbox_id=?""",
            arrayOf(maxPayloadBytes.toString(), outboxId)
        ).use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(4)) return@use null
                // Unparsable payload JSON makes the row invalid instead of throwing.
                val payload = try {
                    JSONObject(cursor.getString(4))
                } catch (_: Exception) {
                    return@use null
                }
                val company = cursor.getString(1)
                val worker = cursor.getString(2)
                // The project comes from the payload. The row is rejected if the project is blank
                // or its text is "null", if company or worker is blank, or if the payload's
                // companyId or workerId differs from the columns.
                val project = payload.optString("projectId", "")
                if (project.isBlank() || project == "null" ||
                    company.isNullOrBlank() || worker.isNullOrBlank() ||
                    payload.optString("companyId") != company || payload.optString("workerId") != worker
                ) return@use null
                // Any state other than done or failed is stored as pending, so other state values
                // give the same record.
                JSONObject(
                    linkedMapOf(
                        "outbox_id" to cursor.getString(0),
                        "company_id" to company,
                        "worker_id" to worker,
                        "project_id" to project,
                        "operation_id" to cursor.getString(3),
                        "payload_json" to cursor.getString(4),
                        "state" to (if (cursor.getString(5) in listOf("done", "failed")) cursor.getString(5) else "pending"),
                        "created_at" to cursor.getLong(6)
                    )
                )
            }

        /**
         * Adds one change entry to the stream named by the row's company, worker and project. The
         * caller's transaction keeps the increment and the insert together.
         */
        private fun appendTx(
            db: SQLiteDatabase,
            row: JSONObject,
            table: String,
            id: String,
            kind: String
        ) {
            val args = arrayOf(
                row.getString("company_id"),
                row.getString("worker_id"),
                row.getString("project_id")
            )
            // Creates the stream row the first time the stream is used.
            db.execSQL(
                """INSERT OR IGNORE INTO attendance_recovery_native_streams_v1(company_id,worker_id,project_id)
        VALUES(?,?,?)""",
                args
            )
            // Increments next_sequence before the insert. Example: next_sequence 4 becomes 5.
            db.execSQL(
                """UPDATE attendance_recovery_native_streams_v1 SET next_sequence=next_sequence+1
        WHERE company_id=? AND worker_id=? AND project_id=?""",
                args
            )
            // The change takes its sequence from the updated stream row, so in that example it is
            // stored as sequence 5.
            db.execSQL(
                """INSERT INTO attendance_recovery_native_changes_v1(
        company_id,worker_id,project_id,sequence,source_table,record_id,change_kind,record_json)
        SELECT company_id,worker_id,project_id,next_sequence,?,?,?,? FROM attendance_recovery_native_streams_v1
        WHERE company_id=? AND worker_id=? AND project_id=?""",
                arrayOf(table, id, kind, row.toString(), *args)
            )
        }
    }
}
