/*
 * Records durable comparison jobs when a complete recovery point replaces an earlier one and at
 * least one source epoch has changed. It then settles those jobs against the backend one at a time
 * and works out which retired source heads may be released locally. enqueueCompleteTransition
 * inserts a job inside the caller's transaction, keyed by a hash of the owner fields and both
 * point ids. runOnce takes the earliest due job for the configured owner, signs a request, checks
 * the receipt through validate and writes it back under a revision check with backoff.
 * localPruneCoverage and localReleaseHeads only trust verified jobs older than the retention
 * window, and only after cross-checking them against the config, a fresh complete point, the
 * stored epoch and the draft rows. Every failed check throws IllegalStateException with a short
 * code.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

/** Durable, idempotent replacement comparison jobs. */
class AttendanceRecoveryReplacements(
    private val context: Context,
    private val transport: AttendanceRecoveryTransport
) {
    private val ownerKeys = listOf("companyId", "workerId", "projectId", "installKeyId")
    /**
     * Looked up again on every access, so each use goes through the helper's shared instance.
     */
    private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
    /**
     * Returns null when no config row exists; a malformed stored value makes the JSONObject
     * constructor throw.
     */
    private fun config(): JSONObject? = db.rawQuery(
        "SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?", arrayOf("attendance_recovery_config_v1")
    ).use { if (it.moveToFirst()) JSONObject(it.getString(0)) else null }
    /**
     * Re-reads the stored config and compares five fields with cfg, so it reports false if the
     * config was replaced or removed since cfg was loaded. A missing expiresAt reads as 0 and also
     * yields false. runOnce calls this again before signing and before writing.
     */
    private fun current(cfg: JSONObject) = config()?.let {
        it.optLong("expiresAt") > System.currentTimeMillis() && listOf("companyId", "workerId", "installKeyId", "grantId", "backendUrl")
            .all { key -> it.optString(key) == cfg.optString(key) }
    } == true

    /**
     * Requires exactly 64 lowercase hex characters; getString throws if the key is absent.
     */
    private fun hash(value: JSONObject, key: String) = value.getString(key).also {
        check(it.matches(Regex("[a-f0-9]{64}"))) { "recovery_comparison_receipt_hash" }
    }
    /**
     * Accepts only a JSON Number that is finite, whole and within 0..max. For example, 3.0 passes
     * as 3, while 3.5, -1 or the string "3" throw.
     */
    private fun integer(value: JSONObject, key: String, max: Long) = (value[key] as? Number)
        ?.takeIf { it.toDouble().isFinite() && it.toDouble() == it.toLong().toDouble() && it.toLong() >= 0L && it.toLong() <= max }
        ?.toLong() ?: throw IllegalStateException("recovery_comparison_receipt_number")
    private fun point(value: JSONObject): JSONObject {
        check(value.toString().toByteArray().size <= 2048 && value.optString("format") == "RecoveryPointV1" &&
            value.optString("scope") == "project" && value.optString("status") == "complete" && value.isNull("reason")) { "recovery_complete_point_required" }
        // Each owner value must be a non-blank string of at most 256 characters.
        ownerKeys.forEach { check(value[it] is String && value.getString(it).let { s -> s.isNotBlank() && s.length <= 256 }) { "recovery_point_owner" } }
        listOf("pointId", "nativeHead", "offlineHead", "dependencyHash").forEach { hash(value, it) }
        // verifiedPackCount must be between 2 and 65536, and verifiedAt must be positive and at
        // most 2^53−1.
        check(integer(value, "verifiedPackCount", 65536) >= 2L && integer(value, "verifiedAt", 9_007_199_254_740_991L) > 0L) { "recovery_complete_point_required" }
        return JSONObject().apply { (listOf("format", "scope") + ownerKeys + listOf("pointId", "nativeHead", "offlineHead", "status", "verifiedPackCount", "dependencyHash", "verifiedAt", "reason")).forEach { put(it, value[it]) } }
    }
    /**
     * Uses nativeHead for "native" and offlineHead for any other source. The spool entry must
     * exist, be verified, come from that source and carry the same owner fields as the point.
     */
    private fun metadata(point: JSONObject, source: String) =
        (AttendanceRecoverySpool(context).metadata(point.getString(if (source == "native") "nativeHead" else "offlineHead"))
            ?: throw IllegalStateException("recovery_point_head_missing"))
            .takeIf { it.getString("state") == "verified" && it.getString("source") == source && ownerKeys.all { k -> point.getString(k) == it.getString(k) } }
            ?: throw IllegalStateException("recovery_point_head_scope")

    /** Queues a comparison job when a complete point replaces another with a changed source epoch; runs inside the caller's transaction. */
    fun enqueueCompleteTransition(previous: String?, next: JSONObject) {
        // Because the caller holds the transaction, the job insert commits or rolls back together
        // with the point change.
        check(db.inTransaction()) { "recovery_comparison_requires_transaction" }
        // With no previous point there is nothing to compare. A previous point that is not a valid
        // complete point throws.
        val old = previous?.let { point(JSONObject(it)) } ?: return
        val final = point(next)
        check(ownerKeys.all { old.getString(it) == final.getString(it) }) { "recovery_comparison_owner" }
        // Re-announcing the same point creates no job.
        if (old.getString("pointId") == final.getString("pointId")) return
        var changed = false
        // For each source, an unchanged epoch must not move its frontier backwards (native
        // toSequence 12 then 10 throws); a different epoch in either source marks the transition
        // as changed.
        listOf("native", "offline_v2").forEach { source ->
            val before = metadata(old, source); val after = metadata(final, source)
            if (before.getString("epoch") == after.getString("epoch")) {
                check(after.getLong("toSequence") >= before.getLong("toSequence")) { "recovery_comparison_frontier_regressed" }
            } else changed = true
        }
        if (!changed) return
        // The id is derived only from the owner fields and the two point ids, so enqueuing the
        // same pair again produces the same id.
        val jobId = JSONArray(listOf("recovery_replacement_job_v1") + ownerKeys.map { final.getString(it) } +
            listOf(old.getString("pointId"), final.getString("pointId"))).toString().let(AttendanceRecoveryPack::hash)
        // A row with this id must hold byte-identical receipts. If it does, the call is an
        // idempotent no-op; otherwise it throws a conflict.
        db.rawQuery("SELECT old_receipt_json,new_receipt_json FROM attendance_recovery_replacement_jobs_v1 WHERE job_id=?", arrayOf(jobId))
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    check(cursor.getString(0) == old.toString() && cursor.getString(1) == final.toString()) { "recovery_comparison_identity_conflict" }
                    return
                }
            }
        // The inner LIMIT stops the count from scanning more than 1024 rows.
        check(db.rawQuery("SELECT COUNT(*) FROM (SELECT job_id FROM attendance_recovery_replacement_jobs_v1 LIMIT 1024)", null)
            .use { it.moveToFirst(); it.getInt(0) } < AttendanceRecoveryReplacementSchema.MAX_JOBS) { "recovery_comparison_metadata_quota" }
        db.execSQL("INSERT INTO attendance_recovery_replacement_jobs_v1(job_id,company_id,worker_id,project_id,install_key_id,\n" +
            "      old_point_id,new_point_id,old_receipt_json,new_receipt_json,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
            arrayOf(jobId, final.getString("companyId"), final.getString("workerId"), final.getString("projectId"), final.getString("installKeyId"),
                old.getString("pointId"), final.getString("pointId"), old.toString(), final.toString(), System.currentTimeMillis()))
    }

    /**
     * Checks a backend receipt against a job row, which uses snake_case column names, and returns
     * a copy holding only the listed fields.
     */
    private fun validate(response: JSONObject, job: JSONObject): JSONObject {
        check(response.toString().toByteArray().size <= 2048 && response.optString("format") == "RecoveryReplacementV1" &&
            response.optString("oldPointId") == job.getString("old_point_id") && response.optString("newPointId") == job.getString("new_point_id")) { "recovery_comparison_receipt_pair" }
        val id = hash(response, "replacementId"); hash(response, "dependencyHash")
        // Once a job has stored a replacement id, every later receipt must carry the same id.
        if (!job.isNull("replacement_id")) check(job.getString("replacement_id") == id) { "recovery_comparison_receipt_identity" }
        val status = response.getString("status"); check(status in setOf("comparing", "partial", "different", "verified")) { "recovery_comparison_receipt_status" }
        // Both counts are required whatever the status: mismatchCount must be between 0 and 8192,
        // and verifiedPackCount between 0 and 131072.
        val mismatch = integer(response, "mismatchCount", 8192); val packs = integer(response, "verifiedPackCount", 131072)
        if (!response.isNull("verifiedAt")) check(integer(response, "verifiedAt", 9_007_199_254_740_991L) > 0L) { "recovery_comparison_receipt_time" }
        // verified needs zero mismatches, at least two packs, a time and no reason. comparing
        // needs neither time nor reason. partial needs a reason from failures. different needs
        // mismatches, at least two packs and neither time nor reason.
        when (status) {
            "verified" -> check(mismatch == 0L && packs >= 2L && !response.isNull("verifiedAt") && response.isNull("reason")) { "recovery_comparison_receipt_verified" }
            "comparing" -> check(response.isNull("verifiedAt") && response.isNull("reason")) { "recovery_comparison_receipt_progress" }
            "partial" -> check(response.optString("reason") in failures) { "recovery_comparison_receipt_reason" }
            "different" -> check(mismatch > 0L && packs >= 2L && response.isNull("verifiedAt") && response.isNull("reason")) { "recovery_comparison_receipt_different" }
        }
        // get throws on an absent key, so every listed field must appear, even when its value is
        // null.
        return JSONObject().apply {
            listOf("format", "replacementId", "oldPointId", "newPointId", "status", "mismatchCount", "verifiedPackCount", "dependencyHash", "verifiedAt", "reason")
                .forEach { put(it, response[it]) }
        }
    }

    /**
     * Returns the retired head metadata for each source whose epoch changed, but only if every
     * check passes; any failed check throws rather than returning a partial list.
     */
    internal fun localReleaseHeads(job: JSONObject, now: Long): List<JSONObject> {
        val cfg = config() ?: throw IllegalStateException("recovery_not_configured")
        // The config must be current and match the job's company, worker and install key; the
        // project is not part of the config.
        check(current(cfg) && listOf("companyId" to "company_id", "workerId" to "worker_id", "installKeyId" to "install_key_id")
            .all { (key, column) -> cfg.getString(key) == job.getString(column) }) { "recovery_owner_mismatch" }
        // LOCAL_KEEP_MS is 30 days, so both created_at and verified_at must be at least 30 days in
        // the past.
        check(job.getString("status") == "verified" && job.getLong("created_at") <= now - LOCAL_KEEP_MS &&
            !job.isNull("verified_at") && job.getLong("verified_at") <= now - LOCAL_KEEP_MS) { "recovery_local_retention" }
        // The stored receipt is validated again and must agree with the job's verified_at and
        // dependency_hash columns.
        val receipt = validate(JSONObject(job.getString("receipt_json")), job)
        check(receipt.getString("status") == "verified" && receipt.getLong("verifiedAt") == job.getLong("verified_at") &&
            receipt.getString("dependencyHash") == job.getString("dependency_hash")) { "recovery_comparison_receipt_pair" }
        val old = point(JSONObject(job.getString("old_receipt_json"))); val newPoint = point(JSONObject(job.getString("new_receipt_json")))
        val owner = listOf("company_id", "worker_id", "project_id", "install_key_id")
        check(ownerKeys.indices.all { old.getString(ownerKeys[it]) == job.getString(owner[it]) && newPoint.getString(ownerKeys[it]) == job.getString(owner[it]) } &&
            old.getString("pointId") == job.getString("old_point_id") && newPoint.getString("pointId") == job.getString("new_point_id")) { "recovery_point_owner" }
        // The argument order is company, worker, project, install key, then the window from 24
        // hours ago up to now.
        val args = owner.map(job::getString) + listOf((now - LOCAL_FRESH_MS).toString(), now.toString())
        // Needs a complete point for this owner that was verified within the last day. Only the
        // first matching row is used, and its stored verified_at must equal the time inside its
        // receipt.
        val fresh = db.rawQuery("SELECT complete_receipt_json,verified_at FROM attendance_recovery_point_jobs_v1\n" +
            "      WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND status='complete' AND verified_at>=? AND verified_at<=?", args.toTypedArray())
            .use { if (it.moveToFirst() && !it.isNull(0)) point(JSONObject(it.getString(0))).also { value -> check(value.getLong("verifiedAt") == it.getLong(1)) { "recovery_fresh_point_required" } } else throw IllegalStateException("recovery_fresh_point_required") }
        check(ownerKeys.all { fresh.getString(it) == newPoint.getString(it) }) { "recovery_point_owner" }
        // The comparison must predate the fresh point by at least 30 days: a fresh point verified
        // on day 100 needs a receipt verified by day 70.
        check(receipt.getLong("verifiedAt") <= fresh.getLong("verifiedAt") - LOCAL_KEEP_MS) { "recovery_local_retention" }
        return listOf("native", "offline_v2").mapNotNull { source ->
            val retired = metadata(old, source); val replacement = metadata(newPoint, source)
            // A source whose epoch did not change has nothing to release.
            if (retired.getString("epoch") == replacement.getString("epoch")) return@mapNotNull null
            check(retired.getString("streamId") != replacement.getString("streamId")) { "recovery_point_head_scope" }
            // The fresh point's head must still sit on the replacement stream, at or beyond the
            // replacement's sequence.
            val current = metadata(fresh, source)
            check(current.getString("streamId") == replacement.getString("streamId") &&
                current.getLong("toSequence") >= replacement.getLong("toSequence")) { "recovery_source_epoch_superseded" }
            val epochKey = AttendanceRecoveryPoints.epochKey(
                args[0], args[1], args[3], args[2], source
            )
            val epochValue = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?", arrayOf(epochKey))
                .use { if (it.moveToFirst()) it.getString(0) else null }
            check(epochValue == replacement.getString("epoch")) { "recovery_source_epoch_superseded" }
            // The retired stream must have no draft row at all.
            check(!db.rawQuery("SELECT draft_id FROM attendance_recovery_drafts_v1 WHERE stream_id=?",
                arrayOf(retired.getString("streamId"))).use(Cursor::moveToFirst)) { "recovery_draft_protected" }
            // The replacement stream's draft must be active, sit exactly at
            // baselineCompleteSequence and already have a pack id.
            check(db.rawQuery("SELECT phase,last_sequence,last_pack_id FROM attendance_recovery_drafts_v1 WHERE stream_id=?",
                arrayOf(replacement.getString("streamId"))).use {
                it.moveToFirst() && it.getString(0) == "active" &&
                    it.getLong(1) == replacement.getLong("baselineCompleteSequence") && !it.isNull(2)
            }) { "recovery_draft_not_active" }
            retired
        }
    }
    /**
     * Returns null instead of throwing when the scope is not covered. However, the scope reads
     * before the try block throw if a key is absent.
     */
    internal fun localPruneCoverage(scope: JSONObject): JSONObject? {
        val now = System.currentTimeMillis()
        val cfg = config() ?: return null
        // The scope must belong to the configured company, worker and install key.
        if (!current(cfg) || listOf("companyId", "workerId", "installKeyId").any {
                cfg.getString(it) != scope.getString(it)
            }) return null
        val source = scope.getString("source")
        val epochKey = AttendanceRecoveryPoints.epochKey(
            scope.getString("companyId"),
            scope.getString("workerId"),
            scope.getString("installKeyId"),
            scope.getString("projectId"),
            source
        )
        // The epoch currently stored for this scope must equal the scope's epoch.
        val current = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?", arrayOf(epochKey))
            .use { it.moveToFirst() && it.getString(0) == scope.getString("epoch") }
        if (!current) return null
        // The same 30-day threshold bounds both created_at and verified_at in the query.
        val threshold = now - LOCAL_KEEP_MS
        val args = listOf(
            scope.getString("companyId"),
            scope.getString("workerId"),
            scope.getString("installKeyId"),
            scope.getString("projectId"),
            threshold.toString(),
            threshold.toString()
        )
        // Fetches at most four eligible jobs, most recently verified first, with job_id breaking
        // ties.
        val jobs = db.rawQuery("SELECT * FROM attendance_recovery_replacement_jobs_v1 INDEXED BY idx_attendance_recovery_replacement_local_gc\n" +
            "      WHERE company_id=? AND worker_id=? AND install_key_id=? AND project_id=? AND status='verified'\n" +
            "      AND created_at<=? AND verified_at<=? ORDER BY verified_at DESC,job_id LIMIT 4", args.toTypedArray()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) {
                JSONObject().apply {
                    // Integer columns become Long, NULL becomes JSONObject.NULL and everything
                    // else becomes a string.
                    for (i in 0 until cursor.columnCount) put(cursor.getColumnName(i), when {
                        cursor.isNull(i) -> JSONObject.NULL
                        cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                        else -> cursor.getString(i)
                    })
                }
            } else null }.toList()
        }
        // The first job that yields coverage wins; any exception only skips to the next job.
        return jobs.firstNotNullOfOrNull { job -> try {
            // Only the retired head for the requested source counts; if this job released none for
            // it, the job is skipped.
            val old = localReleaseHeads(job, now).find { it.getString("source") == source } ?: return@firstNotNullOfOrNull null
            val newHead = metadata(point(JSONObject(job.getString("new_receipt_json"))), source)
            // The job's new head must be on the epoch that the scope names.
            if (newHead.getString("epoch") != scope.getString("epoch")) return@firstNotNullOfOrNull null
            val draft = db.rawQuery("SELECT draft_id,last_sequence,last_pack_id FROM attendance_recovery_drafts_v1 WHERE stream_id=? AND phase='active'",
                arrayOf(newHead.getString("streamId")))
                .use { if (it.moveToFirst()) Triple(it.getString(0), it.getLong(1), it.getString(2)) else null } ?: return@firstNotNullOfOrNull null
            JSONObject().apply {
                (ownerKeys + listOf("source", "epoch")).forEach { put(it, scope[it]) }
                // expiresAt is the earlier of the config expiry and 30 seconds from now.
                put("version", 1).put("oldEpoch", old.getString("epoch")).put("throughSequence", old.getLong("toSequence"))
                    .put("draftId", draft.first).put("baselineSequence", draft.second).put("baselinePackId", draft.third)
                    .put("expiresAt", minOf(cfg.getLong("expiresAt"), now + 30_000L))
            }
        } catch (e: Exception) { null } }
    }

    /**
     * Processes at most one job per call. Calls are serialized on the shared lock, and the outcome
     * is returned as a JSON status string.
     */
    fun runOnce(): String = synchronized(lock) {
        val cfg = config() ?: return@synchronized """{"status":"disabled"}"""
        if (!current(cfg)) return@synchronized """{"status":"authorization_required"}"""
        val now = System.currentTimeMillis()
        // Picks the job due soonest for the configured owner, in any project, among the pending,
        // comparing and partial statuses.
        val job = db.rawQuery("SELECT * FROM attendance_recovery_replacement_jobs_v1 INDEXED BY idx_attendance_recovery_replacement_ready\n" +
            "      WHERE company_id=? AND worker_id=? AND install_key_id=? AND next_attempt_at<=? AND status IN ('pending','comparing','partial')\n" +
            "      ORDER BY next_attempt_at,job_id LIMIT 1", arrayOf(cfg.getString("companyId"), cfg.getString("workerId"), cfg.getString("installKeyId"), now.toString()))
            .use { cursor -> if (!cursor.moveToFirst()) null else JSONObject().apply { for (i in 0 until cursor.columnCount)
                put(cursor.getColumnName(i), if (cursor.isNull(i)) JSONObject.NULL else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) cursor.getLong(i) else cursor.getString(i)) } }
            ?: return@synchronized """{"status":"idle"}"""
        // Any failure in signing, transport or validation leaves response null, and the job is
        // then recorded as partial.
        val response = try {
            // The signed message binds the grant, the project and both point ids.
            check(current(cfg)) { "recovery_authority_changed" }; val message = JSONArray(listOf("attendance_recovery_replacement_v1", cfg.getString("grantId"),
                job.getString("project_id"), job.getString("old_point_id"), job.getString("new_point_id"))).toString()
            val envelope = JSONObject(AttendanceOperationIntegrity.signRecoveryMessage(message))
            // The signature must come from the install key named in the current config.
            check(envelope.getString("keyId") == cfg.getString("installKeyId")) { "recovery_install_key_changed" }
            val request = linkedMapOf("grantId" to cfg.getString("grantId"), "projectId" to job.getString("project_id"), "oldPointId" to job.getString("old_point_id"),
                "newPointId" to job.getString("new_point_id"), "signature" to envelope.getString("signature"))
            validate(JSONObject(transport.action(cfg.getString("backendUrl"),
                "attendanceRecoveryReplacementStorage:verifyReplacement",
                JSONObject(mapOf("request" to JSONObject(request))).toString())), job)
        } catch (e: Exception) { null }
        val status = response?.getString("status") ?: "partial"
        // Progress means a terminal result or a higher verified pack count: a stored count of 4
        // and a reply of 6 counts as advanced.
        val advanced = status in setOf("verified", "different") || (response != null && response.getLong("verifiedPackCount") > job.getLong("verified_pack_count"))
        // Progress resets the counters and clears no_progress_since; otherwise the first stalled
        // attempt's time is kept.
        val noProgressAttempts = if (advanced) 0 else minOf(1_000_000, job.getInt("no_progress_attempts") + 1)
        val since = if (advanced) null else (if (job.isNull("no_progress_since")) now else job.getLong("no_progress_since"))
        // Capped at 128 attempts. The delay doubles per attempt: attempt 1 waits 30 s, attempt 2
        // waits 60 s, and attempt 7 waits 1920 s. From attempt 8 the doubling stops at 3840 s,
        // which the cap lowers to 3600 s.
        val attempts = if (advanced) 0 else minOf(128, job.getInt("attempts") + 1)
        // Exponential backoff from 30 s, capped at one hour.
        val next = now + if (advanced) 30_000L else minOf(3_600_000L, (1L shl minOf(maxOf(0, attempts - 1), 7)) * 30_000L)
        // A partial result records the receipt's reason, or a pending code when there was no
        // reply; other statuses clear last_error.
        val error = if (status == "partial") response?.optString("reason") ?: "recovery_comparison_pending" else null
        // The config is checked again under the spool lock, so nothing is written if authority
        // changed during the network call.
        val committed = synchronized(AttendanceRecoverySpool.lock) { if (!current(cfg)) false else {
            db.beginTransaction(); try {
                // The row must still be non-terminal and carry the revision that was read earlier;
                // the UPDATE also matches on revision, so a concurrent writer wins and this result
                // is dropped.
                val owned = db.rawQuery("SELECT revision FROM attendance_recovery_replacement_jobs_v1 WHERE job_id=? AND status IN ('pending','comparing','partial')", arrayOf(job.getString("job_id")))
                    .use { it.moveToFirst() && it.getLong(0) == job.getLong("revision") }
                // COALESCE keeps the earlier replacement id, dependency hash and receipt when this
                // attempt got no reply.
                if (owned) db.execSQL("UPDATE attendance_recovery_replacement_jobs_v1 SET status=?,next_attempt_at=?,revision=revision+1,attempts=?,\n" +
                    "              no_progress_attempts=?,no_progress_since=?,verified_pack_count=?,replacement_id=COALESCE(?,replacement_id),\n" +
                    "              dependency_hash=COALESCE(?,dependency_hash),mismatch_count=?,verified_at=?,last_error=?,receipt_json=COALESCE(?,receipt_json)\n" +
                    "              WHERE job_id=? AND revision=?", arrayOf(status, next, attempts, noProgressAttempts, since, response?.getLong("verifiedPackCount") ?: job.getLong("verified_pack_count"),
                        response?.getString("replacementId"), response?.getString("dependencyHash"), response?.getLong("mismatchCount") ?: job.getLong("mismatch_count"),
                        if (status == "verified") response!!.getLong("verifiedAt") else null, error, response?.toString(), job.getString("job_id"), job.getLong("revision")))
                // The transaction is committed even when no row was owned; the returned value
                // tells whether anything was written.
                db.setTransactionSuccessful(); owned
            } finally { db.endTransaction() } } }
        // Reports "stale" when another writer moved the job, or "authorization_required" when the
        // config changed.
        if (!committed) return@synchronized JSONObject(mapOf("status" to if (current(cfg)) "stale" else "authorization_required")).toString()
        // noProgress is set for a non-terminal job after at least three stalled attempts spanning
        // at least 30 minutes, for example a third stall 31 minutes after the first.
        JSONObject(mapOf("status" to status, "projectId" to job.getString("project_id"), "oldPointId" to job.getString("old_point_id"),
            "newPointId" to job.getString("new_point_id"), "noProgress" to (status !in setOf("verified", "different") && noProgressAttempts >= 3 && since != null && now - since >= 30 * 60_000L))).toString()
    }

    companion object {
        /**
         * The window in which a complete point counts as fresh: one day.
         */
        const val LOCAL_FRESH_MS = 24L * 60L * 60L * 1000L
        /**
         * The local retention window: 30 days.
         */
        const val LOCAL_KEEP_MS = 30L * 24L * 60L * 60L * 1000L
        /**
         * Lives in the companion object, so runOnce is serialized across every instance.
         */
        private val lock = Any()
        /**
         * The only reasons a partial receipt may carry.
         */
        private val failures = setOf("recovery_object_unavailable", "recovery_object_invalid", "recovery_key_unavailable", "recovery_dependency_unavailable", "recovery_comparison_expired")
    }
}
