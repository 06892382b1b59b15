/*
 * Builds a native rebase draft that re-captures a project's native outbox rows into a fresh chain
 * of sealed packs, activates it, and then translates later stream reads into the rebased
 * numbering. start or startVerified fixes a cut at the stream's current next_sequence. step pages
 * rows after native_after_key, seals each page through AttendanceRecoveryDrafts and advances the
 * draft's cursor; the last page is a barrier that freezes the draft, and a frozen draft is then
 * activated. start, startVerified, maybeStart and step serialize on AttendanceRecoverySpool.lock,
 * and if the stream moves past the cut, step abandons the draft. resumeOnce drives step in bounded
 * bursts with exponential retry backoff, and readDelta shifts sequences between the local stream
 * and the wire numbering.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own: all progress lives in the drafts table, and this class only reads and
 * updates it.
 */
class AttendanceRecoveryNativeRebase(private val context: Context) {
    /**
     * The custom getter calls getInstance and reads writableDatabase again on every use rather
     * than caching a handle.
     */
    private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
    /**
     * A new AttendanceRecoveryDrafts is constructed on every access.
     */
    private val drafts get() = AttendanceRecoveryDrafts(context)
    /**
     * Owner key of a request; mapping it in this order yields SQL arguments company, worker,
     * project, install key.
     */
    private val ownerFields = listOf("companyId", "workerId", "projectId", "installKeyId")

    /**
     * Rejects input over 4096 characters and any object whose key set is not exactly fields, so
     * both missing and extra keys fail.
     */
    private fun input(json: String, fields: Set<String>): JSONObject {
        require(json.length <= 4096) { "recovery_rebase_input_size" }
        val value = JSONObject(json)
        require(value.keys().asSequence().toSet() == fields) { "recovery_rebase_fields" }
        return value
    }
    /**
     * Loads one draft row as JSON keyed by column name: integer columns become Long, nulls become
     * JSONObject.NULL, and every other type is read as a string. Throws recovery_draft_missing
     * when the id has no row.
     */
    private fun read(id: String) = db.rawQuery(
        "SELECT * FROM attendance_recovery_drafts_v1 WHERE draft_id=?", arrayOf(id)).use { cursor ->
        check(cursor.moveToFirst()) { "recovery_draft_missing" }
        JSONObject().also { row ->
            for (i in 0 until cursor.columnCount) row.put(cursor.getColumnName(i),
                if (cursor.isNull(i)) JSONObject.NULL
                else if (cursor.getType(i) == android.database.Cursor.FIELD_TYPE_INTEGER) cursor.getLong(i)
                else cursor.getString(i))
        }
    }
    /**
     * Rebuilds the owner scope in camelCase with source fixed to native; authorize adds draftId
     * and passes it to drafts.begin.
     */
    private fun scope(job: JSONObject) = JSONObject(linkedMapOf(
        "companyId" to job.getString("company_id"), "workerId" to job.getString("worker_id"),
        "projectId" to job.getString("project_id"), "installKeyId" to job.getString("install_key_id"),
        "source" to "native", "epoch" to job.getString("epoch")))
    /**
     * Company, worker and project only; the native stream and baseline queries do not key on the
     * install key.
     */
    private fun owner(job: JSONObject) = arrayOf(job.getString("company_id"),
        job.getString("worker_id"), job.getString("project_id"))
    /**
     * Reads the stream's next_sequence; step compares it with native_cut_sequence to detect local
     * writes made after the cut.
     */
    private fun currentSequence(job: JSONObject) = db.rawQuery(
        "SELECT next_sequence FROM attendance_recovery_native_streams_v1 WHERE company_id=? AND worker_id=? AND project_id=?",
        owner(job)).use { if (it.moveToFirst()) it.getLong(0) else error("recovery_stream_missing") }
    /**
     * Public view of a draft: a capturing draft whose last page was the barrier reports phase
     * frozen, and sequence is the last wire sequence sealed so far.
     */
    private fun descriptor(job: JSONObject) = JSONObject(mapOf(
        "draftId" to job.getString("draft_id"), "epoch" to job.getString("epoch"),
        "phase" to if (job.getString("phase") == "capturing" && job.getInt("native_frozen") == 1)
            "frozen" else job.getString("phase"),
        "sequence" to job.getLong("native_wire_sequence"))).toString()
    /**
     * Only native drafts that already have a cut may be stepped; drafts.begin is then called with
     * the row's own scope and draft id.
     */
    private fun authorize(job: JSONObject) {
        if (job.getString("source") != "native" || job.isNull("native_cut_sequence"))
            error("recovery_native_candidate_required")
        drafts.begin(scope(job).put("draftId", job.getString("draft_id")).toString())
    }
    /**
     * Idempotent: the cut is set once, by the first call that finds native_cut_sequence null, and
     * later calls only return the descriptor.
     */
    fun start(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
        val request = input(json, (ownerFields + listOf("draftId", "epoch")).toSet())
        db.beginTransaction(); try {
        // The request is copied before source is added, so the validated object is left unchanged.
        val started = JSONObject(drafts.begin(JSONObject(request.toString()).put("source", "native").toString()))
        val id = started.getString("draftId"); val job = read(id)
        if (job.isNull("native_cut_sequence")) {
            if (job.getString("phase") != "capturing")
                error("recovery_native_candidate_required")
            // A cut needs a complete company-and-worker baseline with zero invalid rows and a
            // stream whose baseline_sequence is positive; a missing row counts as not ready.
            val baseline = db.rawQuery(
                "SELECT complete,invalid_rows FROM attendance_recovery_native_baselines_v1 WHERE company_id=? AND worker_id=?",
                owner(job).take(2).toTypedArray()).use { it.moveToFirst() && it.getInt(0) == 1 && it.getInt(1) == 0 }
            val stream = db.rawQuery(
                "SELECT baseline_sequence FROM attendance_recovery_native_streams_v1 WHERE company_id=? AND worker_id=? AND project_id=?",
                owner(job)).use { it.moveToFirst() && !it.isNull(0) && it.getLong(0) > 0L }
            if (!baseline || !stream) error("recovery_initial_baseline_required")
            // Refuses to set a cut on a draft that already has a sealed pack.
            if (db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 WHERE draft_id=? LIMIT 1",
                arrayOf(id)).use { it.moveToFirst() }) error("recovery_native_candidate_already_sealed")
            // The cut is the stream's next_sequence at this moment; pages are numbered from
            // native_wire_sequence instead, and readDelta maps between the two.
            db.execSQL(
                "UPDATE attendance_recovery_drafts_v1 SET native_cut_sequence=? WHERE draft_id=?",
                arrayOf(currentSequence(job), id))
        }
        // The descriptor comes from a fresh read, so it already shows the new cut.
        db.setTransactionSuccessful(); descriptor(read(id)) } finally { db.endTransaction() }
    }

    /** Begins a new native rebase only from a verified source-specific point head. */
    fun startVerified(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
        val request = input(json, (ownerFields + listOf("draftId", "epoch")).toSet())
        db.beginTransaction()
        try {
            val existing = db.rawQuery(
                "SELECT draft_id FROM attendance_recovery_drafts_v1 WHERE draft_id=?",
                arrayOf(request.getString("draftId"))
            ).use { it.moveToFirst() }
            // Existing drafts skip the point checks and go straight to start. start's lock and
            // transaction nest inside this call's, which works because JVM monitors are reentrant.
            if (existing) {
                val descriptor = start(json)
                db.setTransactionSuccessful()
                return@synchronized descriptor
            }
            val owner = ownerFields.map { request.getString(it) }.toTypedArray()
            val point = db.rawQuery(
                """SELECT complete_receipt_json FROM attendance_recovery_point_jobs_v1
        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND status='complete'""",
                owner
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
                ?: error("recovery_complete_point_required")
            // The receipt must be at most 2048 UTF-8 bytes before it is parsed.
            check(point.toByteArray(Charsets.UTF_8).size <= 2048) { "recovery_complete_point_required" }
            val receipt = JSONObject(point)
            // The receipt must be a complete, project-scoped RecoveryPointV1 for exactly this
            // owner.
            check(
                receipt.getString("format") == "RecoveryPointV1" &&
                    receipt.getString("scope") == "project" &&
                    receipt.getString("status") == "complete" &&
                    ownerFields.all { receipt.getString(it) == request.getString(it) }
            ) { "recovery_point_owner" }
            // The receipt names the native head, whose spool metadata must describe a verified
            // native head for the same owner.
            val head = AttendanceRecoverySpool(context).metadata(receipt.getString("nativeHead"))
                ?: error("recovery_point_head_missing")
            check(
                head.getString("source") == "native" &&
                    head.getString("state") == "verified" &&
                    ownerFields.all { head.getString(it) == request.getString(it) }
            ) { "recovery_point_head_scope" }
            // epochKey takes company, worker, install key, then project, the same order selected
            // uses.
            val epochKey = AttendanceRecoveryPoints.epochKey(
                owner[0], owner[1], owner[3], owner[2], "native"
            )
            val epoch = db.rawQuery(
                "SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?",
                arrayOf(epochKey)
            ).use { if (it.moveToFirst()) it.getString(0) else null }
            // The locally recorded native epoch must equal the head's epoch; a mismatch is
            // reported as recovery_remote_frontier_pending.
            check(epoch == head.getString("epoch")) { "recovery_remote_frontier_pending" }
            val stream = db.rawQuery(
                "SELECT next_sequence FROM attendance_recovery_native_streams_v1 WHERE company_id=? AND worker_id=? AND project_id=?",
                owner.take(3).toTypedArray()
            ).use { if (it.moveToFirst()) it.getLong(0) else error("recovery_stream_missing") }
            // With an active rebase, head sequences are wire numbers and are mapped back to local
            // ones as cut + toSequence - wire. For example, cut 500, toSequence 350 and wire 300
            // give an expected next_sequence of 550. Without an active rebase, toSequence is
            // compared directly.
            val activeDraft = selected(request)
            val expectedStream = activeDraft?.let {
                it.getLong("native_cut_sequence") +
                    head.getLong("toSequence") -
                    it.getLong("native_wire_sequence")
            } ?: head.getLong("toSequence")
            check(stream == expectedStream) { "recovery_remote_frontier_pending" }
            val descriptor = start(json)
            // After start succeeds, the point job's revision is bumped and next_check_at is set to
            // 0.
            db.execSQL(
                """UPDATE attendance_recovery_point_jobs_v1 SET revision=revision+1,next_check_at=0
        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=?""",
                owner
            )
            db.setTransactionSuccessful()
            descriptor
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns false rather than throwing when it declines to start: an active rebase exists,
     * another draft is in progress, there is no complete point or head, there are too many rows,
     * or the gain is too small.
     */
    fun maybeStart(cfg: JSONObject, project: String): Boolean = synchronized(AttendanceRecoverySpool.lock) {
        // cfg supplies company, worker and install key; the project comes from the argument.
        val request = JSONObject(ownerFields.associateWith { if (it == "projectId") project else cfg.getString(it) })
        db.beginTransaction(); try {
        if (selected(request) != null) return@synchronized false
        val owner = ownerFields.map { request.getString(it) }.toTypedArray()
        if (db.rawQuery("""SELECT draft_id FROM attendance_recovery_drafts_v1
        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND phase IN ('capturing','checking','promised') LIMIT 1""", owner)
                .use { it.moveToFirst() }) return@synchronized false
        val point = db.rawQuery("""SELECT complete_receipt_json FROM attendance_recovery_point_jobs_v1
        WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND status='complete'""", owner)
            .use { if (it.moveToFirst() && !it.isNull(0)) JSONObject(it.getString(0)) else null } ?: return@synchronized false
        val head = AttendanceRecoverySpool(context).metadata(point.getString("nativeHead")) ?: return@synchronized false
        // Counting over a subquery capped at 8193 rows bounds the scan while still showing whether
        // the 8192 limit is exceeded.
        val rows = db.rawQuery("""SELECT COUNT(*) FROM (SELECT outbox_id FROM attendance_recovery_native_rows_v1 INDEXED BY idx_attendance_native_rebase_source
        WHERE company_id=? AND worker_id=? AND project_id=? LIMIT 8193)""", owner.take(3).toTypedArray())
            .use { it.moveToFirst(); it.getLong(0) }
        // A rebase emits one record per row plus a barrier, and it starts only if that total is at
        // least 200 below the head's toSequence. For example, 100 rows against toSequence 250
        // gives 250 - 101 = 149, so it does not start.
        if (rows > 8192L || head.getLong("toSequence") - (rows + 1L) < 200L) return@synchronized false
        // The draft id hashes a fixed tag, the four owner fields and the point id, so a given
        // point always yields the same id and a repeat call returns false.
        val id = AttendanceRecoveryPack.hash(JSONArray(listOf(
            "native_rebase_from_point_v1", *owner, point.getString("pointId")
        )).toString())
        if (db.rawQuery("SELECT draft_id FROM attendance_recovery_drafts_v1 WHERE draft_id=?", arrayOf(id))
                .use { it.moveToFirst() }) return@synchronized false
        // The same hash serves as both draftId and epoch.
        startVerified(request.put("draftId", id).put("epoch", id).toString())
        db.setTransactionSuccessful(); true
        } finally {
            db.endTransaction()
        }
    }
    /**
     * One page of records, the outbox id to resume after, and whether the page was the barrier.
     */
    private data class Page(val records: JSONArray, val after: String, val frozen: Boolean)
    private fun page(job: JSONObject, limit: Int): Page {
        /**
         * The byte budget starts at 16384 before any row is counted.
         */
        val ids = ArrayList<Triple<String, Long, String?>>(); var bytes = 16384L
        db.rawQuery("""SELECT outbox_id,length(CAST(last_record_json AS BLOB)),last_digest
      FROM attendance_recovery_native_rows_v1 INDEXED BY idx_attendance_native_rebase_source
      WHERE company_id=? AND worker_id=? AND project_id=? AND outbox_id>? ORDER BY outbox_id LIMIT ?""",
            owner(job) + arrayOf(job.getString("native_after_key"), limit.toString())).use { c ->
            while (c.moveToNext()) {
                val length = c.getLong(1)
                // Each row is charged 512 plus its record length plus six times its id's UTF-8
                // size; for example, a 1000-byte record with a 10-byte id adds 1572.
                val next = bytes + 512L + length + c.getString(0).toByteArray(Charsets.UTF_8).size * 6L
                // Once MAX_PLAIN_BYTES would be exceeded, the page ends before this row; if it is
                // the first row it can never fit, so the call fails.
                if (next > AttendanceRecoveryPack.MAX_PLAIN_BYTES) if (ids.isEmpty()) error("recovery_record_too_large") else break
                if (length <= 0L) error("recovery_source_image_invalid"); bytes = next
                ids.add(Triple(c.getString(0), length, c.getString(2)))
            }
        }
        val plaintext = JSONArray(); val firstSequence = job.getLong("native_wire_sequence")
        /**
         * Each record is reread by id and must still belong to the same owner and hash to the
         * digest captured with it.
         */
        ids.forEach { (id, length, digest) ->
            val row = AttendanceRecoveryNativeCapture.readOutboxRecord(db, id, length)
                ?: error("recovery_canonical_source_missing")
            check(owner(job).contentEquals(arrayOf(row.getString("company_id"), row.getString("worker_id"), row.getString("project_id"))))
                { "recovery_canonical_scope_changed" }
            if (AttendanceRecoveryPack.hash(row.toString()) != digest)
                error("recovery_canonical_capture_mismatch")
            // Sequences run contiguously from native_wire_sequence + 1, one per record in
            // outbox_id order.
            plaintext.put(JSONObject(linkedMapOf(
                "sequence" to firstSequence + plaintext.length() + 1L,
                "sourceTable" to "attendance_sync_outbox", "recordId" to id,
                "changeKind" to "upsert", "record" to row)))
        }
        /**
         * With no rows left, the page is a single barrier record at firstSequence + 1, and its
         * captured_through is the last data sequence; Page.frozen is then true.
         */
        if (ids.isEmpty()) {
            val barrier = JSONObject(linkedMapOf(
                "company_id" to owner(job)[0], "worker_id" to owner(job)[1],
                "project_id" to owner(job)[2], "captured_through" to firstSequence
            ))
            plaintext.put(JSONObject(linkedMapOf(
                "sequence" to firstSequence + 1L,
                "sourceTable" to "recovery_barrier_v1", "recordId" to "baseline_complete",
                "changeKind" to "upsert", "record" to barrier
            )))
        }
        /**
         * On an empty page the resume key stays unchanged.
         */
        val after = ids.lastOrNull()?.first ?: job.getString("native_after_key")
        return Page(plaintext, after, ids.isEmpty())
    }
    fun step(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
        val request = input(json, setOf("draftId", "limit")); val id = request.getString("draftId")
        val job = read(id); authorize(job)
        val phase = job.getString("phase")
        // Terminal phases return without doing any work.
        if (phase in listOf("active", "abandoned")) return@synchronized descriptor(job)
        // A frozen draft is only activated: prepareActivation is called against the last pack, and
        // activate runs only when the result is promised.
        if (job.getInt("native_frozen") == 1) {
            val prepared = JSONObject(drafts.prepareActivation(JSONObject(mapOf(
                "draftId" to id, "lastPackId" to job.getString("native_last_pack_id")
            )).toString()))
            if (prepared.getString("phase") == "promised")
                drafts.activate(JSONObject(mapOf("draftId" to id, "activationId" to prepared.getString("activationId"))).toString())
            return@synchronized descriptor(read(id))
        }
        db.beginTransaction(); var advanced = false
        var data: Page? = null
        try {
            // If the stream has moved past the cut, no page is built and the draft is abandoned
            // once the transaction ends.
            if (currentSequence(job) != job.getLong("native_cut_sequence")) advanced = true
            else {
                // The first call stores its limit (the request's, clamped to 1..200) and later
                // calls reuse it, so every page of a draft uses the same limit.
                val limit = job.getInt("native_page_limit").takeIf { it > 0 } ?: request.getInt("limit").coerceIn(1, 200)
                if (job.getInt("native_page_limit") == 0) db.execSQL(
                    "UPDATE attendance_recovery_drafts_v1 SET native_page_limit=? WHERE draft_id=?", arrayOf(limit, id))
                data = page(job, limit)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        if (advanced) {
            drafts.abandon(JSONObject(mapOf("draftId" to id)).toString())
            return@synchronized descriptor(read(id))
        }
        val current = data!!
        // For example, wire 300 with three records seals 301..303; a later barrier page at wire
        // 303 seals 304 with baselineCompleteSequence 304.
        val toSequence = job.getLong("native_wire_sequence") + current.records.length()
        val pagePlaintext = JSONObject(linkedMapOf(
            "version" to 1, "companyId" to owner(job)[0], "workerId" to owner(job)[1],
            "projectId" to owner(job)[2], "installKeyId" to job.getString("install_key_id"),
            "source" to "native", "epoch" to job.getString("epoch"),
            "fromSequence" to job.getLong("native_wire_sequence") + 1L, "toSequence" to toSequence,
            "baselineCompleteSequence" to if (current.frozen) toSequence else null,
            "previousPackId" to job.opt("native_last_pack_id"), "records" to current.records))
        // Sealing happens outside any transaction here; previousPackId chains each pack to the one
        // before it.
        val descriptor = JSONObject(drafts.seal(
            JSONObject(mapOf("draftId" to id, "plaintext" to pagePlaintext.toString())).toString()))
        var abandon = true
        db.beginTransaction(); try {
            // The stream is checked again after sealing. If it moved, the cursor stays put and the
            // draft is abandoned; otherwise the update applies only to a draft still in capturing.
            if (currentSequence(job) == job.getLong("native_cut_sequence")) {
                db.execSQL("""UPDATE attendance_recovery_drafts_v1 SET native_after_key=?,native_wire_sequence=?,
        native_last_pack_id=?,native_frozen=?
        WHERE draft_id=? AND phase='capturing'""", arrayOf(current.after, toSequence,
                    descriptor.getString("packId"), if (current.frozen) 1 else 0, id))
                abandon = false
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        if (abandon) drafts.abandon(JSONObject(mapOf("draftId" to id)).toString())
        descriptor(read(id))
    }
    /**
     * Picks the one due native draft for this company, worker and install key, across projects,
     * with the earliest native_next_attempt_at.
     */
    fun resumeOnce(cfg: JSONObject) {
        val now = System.currentTimeMillis()
        val id = db.rawQuery("""SELECT draft_id FROM attendance_recovery_drafts_v1 INDEXED BY idx_attendance_native_rebase_ready
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND native_next_attempt_at<=? AND source='native'
      AND phase IN ('capturing','checking','promised') AND native_cut_sequence IS NOT NULL
      ORDER BY native_next_attempt_at,draft_id LIMIT 1""",
            arrayOf(cfg.getString("companyId"), cfg.getString("workerId"), cfg.getString("installKeyId"), now.toString()))
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: return
        try {
            val startedAt = SystemClock.elapsedRealtime()
            // Runs at most ten steps and about five seconds of monotonic time. It stops early at
            // active, abandoned or checking; a frozen result keeps looping so the next step
            // activates it.
            for (i in 0 until 10) {
                if (SystemClock.elapsedRealtime() - startedAt >= 5_000L) break
                val status = JSONObject(step(JSONObject(mapOf("draftId" to id, "limit" to 200)).toString()))
                    .getString("phase")
                if (status in listOf("active", "abandoned", "checking")) break
            }
            // On success, attempts reset and the draft becomes due again from the time this call
            // began.
            db.execSQL("UPDATE attendance_recovery_drafts_v1 SET native_attempts=0,native_next_attempt_at=? WHERE draft_id=?",
                arrayOf(now, id))
        } catch (e: Exception) {
            // Backoff is 30 s doubled per failed attempt up to 2^7, capped at one hour. Attempt 1
            // waits 30 s and attempt 3 waits 120 s; attempt 8 or later would be 3840 s and is
            // capped at 3600 s. The error is rethrown after it is recorded.
            val attempts = minOf(128, read(id).getInt("native_attempts") + 1)
            val delay = minOf(60L * 60L * 1000L, (1L shl minOf(attempts - 1, 7)) * 30_000L)
            db.execSQL("UPDATE attendance_recovery_drafts_v1 SET native_attempts=?,native_next_attempt_at=? WHERE draft_id=?",
                arrayOf(attempts, now + delay, id))
            throw e
        }
    }
    /**
     * Finds the active native draft for the scope's current epoch. Returns null when no epoch is
     * recorded or no draft matches, and throws if the matching draft lacks a cut or is not frozen.
     */
    fun selected(scope: JSONObject): JSONObject? {
        val key = AttendanceRecoveryPoints.epochKey(scope.getString("companyId"), scope.getString("workerId"),
            scope.getString("installKeyId"), scope.getString("projectId"), "native")
        val epoch = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?", arrayOf(key))
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
        val id = db.rawQuery("""SELECT draft_id FROM attendance_recovery_drafts_v1 INDEXED BY idx_attendance_recovery_draft_owner
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND project_id=? AND source='native' AND phase='active' AND epoch=? LIMIT 1""",
            arrayOf(scope.getString("companyId"), scope.getString("workerId"), scope.getString("installKeyId"), scope.getString("projectId"), epoch))
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: return null
        val job = read(id); if (job.isNull("native_cut_sequence") || job.getInt("native_frozen") != 1)
            error("recovery_native_candidate_required"); return job
    }
    /**
     * Maps wire sequences to the local stream as local = wire + cut - baseline, where baseline is
     * the draft's final wire sequence. For example, baseline 304, cut 500 and afterSequence 310
     * read the local page after 506, and returned sequences are shifted back by 196.
     */
    fun readDelta(job: JSONObject, afterSequence: Long): JSONObject? {
        val baseline = job.getLong("native_wire_sequence"); val cut = job.getLong("native_cut_sequence")
        // Rejects cursors below baseline or a negative cut, and keeps the local sequence from
        // exceeding 9007199254740991.
        if (afterSequence < baseline || cut < 0L || afterSequence - baseline > 9007199254740991L - cut)
            error("recovery_epoch_cursor_invalid")
        val capture = AttendanceRecoveryNativeCapture(context)
        val owner = owner(job)
        val local = capture.readPackPage(owner[0], owner[1], owner[2], afterSequence + cut - baseline) ?: return null
        val delta = local.getJSONArray("records")
        repeat(delta.length()) { i ->
            val row = delta.getJSONObject(i)
            // A barrier record inside a delta is rejected.
            if (row.getString("sourceTable") == "recovery_barrier_v1")
                error("recovery_unexpected_baseline")
            row.put("sequence", row.getLong("sequence") + baseline - cut)
        }
        // baselineCompleteSequence always reports the rebase's final wire sequence.
        return local.put("fromSequence", local.getLong("fromSequence") + baseline - cut)
            .put("toSequence", local.getLong("toSequence") + baseline - cut)
            .put("baselineCompleteSequence", baseline)
    }
}
