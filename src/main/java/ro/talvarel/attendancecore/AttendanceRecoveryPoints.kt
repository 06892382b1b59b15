/*
 * Schedules and runs per-project recovery-point checks that ask a backend to confirm a pair of
 * verified pack heads, one from the native source and one from offline_v2. enqueueVerifiedPack
 * creates or revives a job row when a verified pack arrives, and rememberSourceEpoch pins which
 * pack epoch counts for each source. runOnce picks the earliest due job, resolves both heads,
 * signs and sends a request through the transport, validates the receipt and writes the outcome
 * back. State lives in the shared database: configuration and remembered epochs in
 * attendance_schema_meta, jobs in attendance_recovery_point_jobs_v1, packs and drafts in their own
 * tables. Job writes are keyed by owner plus revision, so a revision bump or a configuration
 * change during a run turns the final write into a no-op reported as stale or
 * authorization_required.
 */
package ro.talvarel.attendancecore

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AttendanceRecoveryPoints(
    private val context: Context,
    private val transport: AttendanceRecoveryTransport,
) {
    /**
     * Looked up again on every access through the helper singleton, so each query uses the
     * helper's current writable database.
     */
    private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase

    /**
     * Returns the stored configuration JSON, or null when the row is absent; an unparsable value
     * throws JSONException.
     */
    private fun config(): JSONObject? = db.rawQuery(
        "SELECT meta_value FROM attendance_schema_meta WHERE meta_key='attendance_recovery_config_v1'",
        null,
    ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }

    /**
     * True only when the configuration read now still exists, is unexpired and names the same
     * company, worker, install key and grant as cfg; runOnce calls it repeatedly so a
     * configuration swapped mid-run is noticed before any write.
     */
    private fun current(cfg: JSONObject): Boolean {
        val value = config() ?: return false
        // A missing expiresAt reads as 0 and therefore counts as expired.
        if (value.optLong("expiresAt") <= System.currentTimeMillis()) return false
        // optString turns a missing field into an empty string, so a field absent from both
        // objects still counts as matching.
        return listOf("companyId", "workerId", "installKeyId", "grantId")
            .none { field -> value.optString(field) != cfg.optString(field) }
    }

    /**
     * Input is JSON carrying packId; the pack must be in spool state verified or this throws.
     */
    fun enqueueVerifiedPack(input: String) {
        val spool = AttendanceRecoverySpool(context)
        val packId = JSONObject(input).getString("packId")
        val meta = spool.metadata(packId) ?: error("recovery_pack_missing")
        if (meta.getString("state") != "verified") error("recovery_pack_not_verified")
        // On conflict the row changes only when last_pack_id differs: next_check_at drops to 0 so
        // the job is due at once, and revision increments so a runOnce still working on the old
        // revision finds no matching row at commit and reports stale. Enqueueing the same pack
        // again leaves the row untouched.
        db.execSQL(
            """INSERT INTO attendance_recovery_point_jobs_v1(company_id,worker_id,project_id,install_key_id,last_pack_id)
      VALUES(?,?,?,?,?) ON CONFLICT(company_id,worker_id,project_id,install_key_id) DO UPDATE
      SET next_check_at=0,revision=revision+1,last_pack_id=excluded.last_pack_id
      WHERE attendance_recovery_point_jobs_v1.last_pack_id IS NOT excluded.last_pack_id""",
            arrayOf(
                meta.getString("companyId"),
                meta.getString("workerId"),
                meta.getString("projectId"),
                meta.getString("installKeyId"),
                meta.getString("packId"),
            ),
        )
    }

    /**
     * Records the pack's epoch as the remembered epoch for its owner and source, which head then
     * prefers over the packs' own epochs. Runs under the spool lock, as does runOnce's commit. The
     * pack must be sealed or verified; a pack tied to a draft needs that draft to be active, and
     * any other pack must pass assertActiveSourceEpoch.
     */
    fun rememberSourceEpoch(input: String) = synchronized(AttendanceRecoverySpool.lock) {
        val spool = AttendanceRecoverySpool(context)
        val packId = JSONObject(input).getString("packId")
        val meta = spool.metadata(packId) ?: error("recovery_pack_missing")
        if (meta.getString("state") !in setOf("sealed", "verified")) error("recovery_pack_not_sealed")
        if (!meta.isNull("draft_id")) {
            val phase = db.rawQuery(
                "SELECT phase FROM attendance_recovery_drafts_v1 WHERE draft_id=?",
                arrayOf(meta.getString("draft_id")),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            // A missing draft row yields a null phase and fails the same way as a non-active one.
            if (phase != "active") error("recovery_draft_not_active")
        } else assertActiveSourceEpoch(meta)
        // INSERT OR REPLACE overwrites any earlier epoch for the same key, so the latest call
        // wins.
        db.execSQL(
            "INSERT OR REPLACE INTO attendance_schema_meta(meta_key,meta_value,updated_at) VALUES(?,?,?)",
            arrayOf(
                epochKey(
                    meta.getString("companyId"),
                    meta.getString("workerId"),
                    meta.getString("installKeyId"),
                    meta.getString("projectId"),
                    meta.getString("source"),
                ),
                meta.getString("epoch"),
                System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Throws recovery_source_epoch_superseded when the owner and source have an active draft and
     * the remembered epoch differs from the pack's, including when no epoch was remembered yet.
     * Without an active draft any epoch is accepted.
     */
    internal fun assertActiveSourceEpoch(meta: JSONObject) {
        // Order is company, worker, install key, project, source, matching both the query
        // placeholders and epochKey's parameter order.
        val keyParts = arrayOf(
            meta.getString("companyId"),
            meta.getString("workerId"),
            meta.getString("installKeyId"),
            meta.getString("projectId"),
            meta.getString("source"),
        )
        val activeExists = db.rawQuery(
            """SELECT draft_id FROM attendance_recovery_drafts_v1 INDEXED BY idx_attendance_recovery_draft_owner
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND project_id=? AND source=? AND phase='active' LIMIT 1""",
            keyParts,
        ).use { cursor -> cursor.moveToFirst() }
        if (!activeExists) return
        val remembered = db.rawQuery(
            "SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?",
            arrayOf(epochKey(keyParts[0], keyParts[1], keyParts[2], keyParts[3], keyParts[4])),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        if (remembered != meta.getString("epoch")) error("recovery_source_epoch_superseded")
    }

    /**
     * Finds the newest verified pack for one source of a project and returns its spool metadata,
     * or null when there is no usable head.
     */
    private fun head(cfg: JSONObject, project: String, source: String): JSONObject? {
        val key = epochKey(cfg.getString("companyId"), cfg.getString("workerId"), cfg.getString("installKeyId"), project, source)
        val epochKeyParts = arrayOf(
            cfg.getString("companyId"),
            cfg.getString("workerId"),
            cfg.getString("installKeyId"),
            project,
            source,
        )
        // The remembered epoch takes priority over the pack table. In the fallback, LIMIT 2 tells
        // one epoch from several: rows e1 then e2 let takeIf see a second row and yield null, so
        // head returns null.
        val rememberedEpoch = db.rawQuery(
            "SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?",
            arrayOf(key),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // Without a remembered epoch, fall back to the verified packs only when they agree on a single epoch.
        val epoch = rememberedEpoch ?: db.rawQuery(
            """SELECT DISTINCT epoch FROM attendance_recovery_packs_v1 INDEXED BY idx_attendance_recovery_point_head
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND project_id=? AND source=? AND state='verified' LIMIT 2""",
            epochKeyParts,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).takeIf { !cursor.moveToNext() } else null } ?: return null
        // Within the chosen epoch, the pack with the highest to_sequence is the head.
        val packId = db.rawQuery(
            """SELECT pack_id FROM attendance_recovery_packs_v1 INDEXED BY idx_attendance_recovery_point_head
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND project_id=? AND source=? AND state='verified' AND epoch=?
      ORDER BY to_sequence DESC LIMIT 1""",
            (epochKeyParts.toList() + epoch).toTypedArray(),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: return null
        // A pack without spool metadata, or whose metadata lacks baselineCompleteSequence or holds
        // null there, is treated as no head; JSONObject.isNull is true in both cases.
        val meta = AttendanceRecoverySpool(context).metadata(packId) ?: return null
        return meta.takeUnless { it.isNull("baselineCompleteSequence") }
    }

    /**
     * Uses the same filter runOnce uses to pick a job: configuration present and current, and at
     * least one job for this owner that is due and not blocked by a rebasing draft.
     */
    fun hasDueWork(): Boolean {
        val cfg = config()
        if (cfg == null || !current(cfg)) return false
        return db.rawQuery(
            """SELECT 1 FROM attendance_recovery_point_jobs_v1 INDEXED BY idx_attendance_recovery_point_ready
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND next_check_at<=? AND $NOT_REBASING LIMIT 1""",
            arrayOf(cfg.getString("companyId"), cfg.getString("workerId"), cfg.getString("installKeyId"), System.currentTimeMillis().toString()),
        ).use { cursor -> cursor.moveToFirst() }
    }

    /**
     * Runs at most one check per call, serialized by the companion lock, and returns a JSON
     * status: disabled, authorization_required, idle, awaiting_sources, complete, partial,
     * verifying or stale, plus projectId and noProgress when a check result was committed.
     */
    fun runOnce(): String = synchronized(lock) {
        val cfg = config() ?: return """{"status":"disabled"}"""
        if (!current(cfg)) return """{"status":"authorization_required"}"""
        val now = System.currentTimeMillis()
        // Earliest next_check_at wins, ties broken by project_id, so jobs revived by
        // enqueueVerifiedPack with next_check_at 0 run first.
        val job = db.rawQuery(
            """SELECT project_id,revision,native_head,offline_head,status,verified_at,verified_pack_count,no_progress_attempts,no_progress_since
      FROM attendance_recovery_point_jobs_v1 INDEXED BY idx_attendance_recovery_point_ready
      WHERE company_id=? AND worker_id=? AND install_key_id=? AND next_check_at<=? AND $NOT_REBASING
      ORDER BY next_check_at,project_id LIMIT 1""",
            arrayOf(cfg.getString("companyId"), cfg.getString("workerId"), cfg.getString("installKeyId"), now.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return """{"status":"idle"}"""
            // Copies the row into JSON keyed by column name: SQL NULL becomes JSONObject.NULL,
            // integers become Long and everything else a string, which the later optString,
            // optLong and isNull reads rely on.
            JSONObject().also {
                for (index in 0 until cursor.columnCount) it.put(
                    cursor.getColumnName(index),
                    when {
                        cursor.isNull(index) -> JSONObject.NULL
                        cursor.getType(index) == android.database.Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                        else -> cursor.getString(index)
                    },
                )
            }
        }
        val project = job.getString("project_id")
        val revision = job.getLong("revision")
        // Ordered to match the WHERE clauses company_id, worker_id, project_id, install_key_id,
        // revision; every job write is scoped to this exact revision.
        val owner = arrayOf<Any>(cfg.getString("companyId"), cfg.getString("workerId"), project, cfg.getString("installKeyId"), revision)
        val native = head(cfg, project, "native")
        val offline = head(cfg, project, "offline_v2")
        // Either source lacking a head parks the job for 15 minutes (900000 ms); the write is
        // skipped if the configuration changed, but the returned status is the same.
        if (native == null || offline == null) {
            if (current(cfg)) db.execSQL(
                "UPDATE attendance_recovery_point_jobs_v1 SET status='awaiting_sources',next_check_at=?,last_check_at=? WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND revision=?",
                listOf<Any>(now + 15 * 60 * 1000L, now).plus(owner).toTypedArray(),
            )
            return """{"status":"awaiting_sources"}"""
        }
        val nativeId = native.getString("packId")
        val offlineId = offline.getString("packId")
        // A complete result for the same two heads verified less than 24 hours ago is reused
        // without contacting the backend, and the next check moves out 24 hours.
        if (
            job.optString("status") == "complete" &&
            job.optString("native_head") == nativeId &&
            job.optString("offline_head") == offlineId &&
            job.optLong("verified_at") > now - 24 * 60 * 60 * 1000L
        ) {
            db.execSQL(
                "UPDATE attendance_recovery_point_jobs_v1 SET next_check_at=? WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND revision=?",
                listOf<Any>(now + 24 * 60 * 60 * 1000L).plus(owner).toTypedArray(),
            )
            return """{"status":"complete"}"""
        }

        // Defaults kept when the request or receipt fails.
        var status = "partial"
        var partialReason = "recovery_point_pending"
        var receipt: JSONObject? = null
        try {
            if (!current(cfg)) error("recovery_authority_changed")
            // The signed message is a JSON array of a fixed tag, the grant, the project and both
            // head ids, so a signature binds exactly this pair of heads to this grant.
            val message = JSONArray(listOf("attendance_recovery_point_v1", cfg.getString("grantId"), project, nativeId, offlineId)).toString()
            val signed = JSONObject(AttendanceOperationIntegrity.signRecoveryMessage(message))
            // A signature made with a key other than the configured install key aborts the check.
            if (signed.getString("keyId") != cfg.getString("installKeyId")) error("recovery_install_key_changed")
            val response = transport.action(
                cfg.getString("backendUrl"),
                "attendanceRecoveryPointStorage:verifyPoint",
                JSONObject(mapOf("request" to JSONObject(linkedMapOf(
                    "grantId" to cfg.getString("grantId"),
                    "projectId" to project,
                    "nativeHead" to nativeId,
                    "offlineHead" to offlineId,
                    "signature" to signed.getString("signature"),
                )))).toString(),
            )
            receipt = JSONObject(response)
            val returned = receipt
            // The receipt must echo this owner, project and both heads, carry 64-character
            // lowercase hex pointId and dependencyHash, and report an integral verifiedPackCount
            // from 0 to 65536. A complete receipt also needs at least two verified packs, a
            // positive integral verifiedAt and no reason; verifying and partial need neither.
            val validStatus = current(cfg) &&
                returned.optString("format") == "RecoveryPointV1" &&
                returned.optString("scope") == "project" &&
                listOf("companyId", "workerId", "installKeyId").none { returned.optString(it) != cfg.getString(it) } &&
                returned.optString("projectId") == project &&
                returned.optString("nativeHead") == nativeId &&
                returned.optString("offlineHead") == offlineId &&
                listOf("pointId", "dependencyHash").all { returned.optString(it).matches(Regex("[a-f0-9]{64}")) } &&
                run {
                    // Comparing the double with its getLong value rejects fractions: 3.5 reads as
                    // 3 through getLong, 3.0 does not equal 3.5, and the receipt fails.
                    val count = returned.getDouble("verifiedPackCount")
                    count.isFinite() && count == returned.getLong("verifiedPackCount").toDouble() && count in 0.0..65536.0
                } && returned.getString("status") in setOf("verifying", "partial", "complete") &&
                (
                    (returned.getString("status") == "complete" &&
                        returned.getDouble("verifiedPackCount") >= 2 &&
                        returned.getDouble("verifiedAt").let { it.isFinite() && it == returned.getLong("verifiedAt").toDouble() && it > 0 } &&
                        returned.isNull("reason"))
                    || returned.getString("status") != "complete"
                )
            if (!validStatus) error("recovery_point_receipt_invalid")
            status = returned.getString("status")
            // An unknown or missing partial reason collapses to recovery_point_pending; verifying
            // and complete store an empty reason, which becomes a null last_error.
            partialReason = if (status == "partial") returned.optString("reason").takeIf {
                it in setOf("recovery_key_unavailable", "recovery_object_unavailable", "recovery_object_invalid", "recovery_dependency_unavailable")
            } ?: "recovery_point_pending" else ""
        } catch (_: Exception) {
            // Any signing, transport or receipt failure is recorded as a pending partial check.
            status = "partial"
            partialReason = "recovery_point_pending"
            // receipt was assigned before validation, so it is cleared here to keep an invalid
            // receipt out of the progress count and the stored row.
            receipt = null
        }
        // A configuration change during the network call ends the run before anything is written.
        if (!current(cfg)) return """{"status":"authorization_required"}"""
        // Progress is measured against the stored count only while the heads are unchanged; new
        // heads start from zero.
        val sameHeads = job.optString("native_head") == nativeId && job.optString("offline_head") == offlineId
        val previousCount = if (sameHeads) job.getLong("verified_pack_count") else 0L
        val progressed = status == "complete" || (receipt?.optLong("verifiedPackCount") ?: 0L) > previousCount
        // Example: same heads, stored count 4, receipt count 4 and stored attempts 2 give attempts
        // 3 and keep no_progress_since; a receipt count of 5 would reset attempts to 0 and since
        // to null.
        val attempts = if (progressed) 0 else (if (sameHeads) job.getInt("no_progress_attempts") else 0) + 1
        val since = if (progressed) null else if (!sameHeads || job.isNull("no_progress_since")) now else job.getLong("no_progress_since")
        // The commit holds the spool lock, shared with rememberSourceEpoch, and rechecks the
        // configuration before opening the transaction.
        val committed = synchronized(AttendanceRecoverySpool.lock) {
            if (!current(cfg)) false else {
                db.beginTransaction()
                try {
                    // Re-reads the job by owner and revision with the rebasing filter, so a
                    // revision bump or a draft entering capturing, checking or promised phase
                    // since the job was picked leaves no row, and the method reports stale.
                    val ready = db.rawQuery(
                        "SELECT complete_receipt_json FROM attendance_recovery_point_jobs_v1 WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND revision=? AND $NOT_REBASING",
                        owner.map { it.toString() }.toTypedArray(),
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) false else {
                            val previousReceipt = if (cursor.isNull(0)) null else cursor.getString(0)
                            if (status == "complete") {
                                // status is complete only after a validated receipt, so receipt is
                                // non-null here. Both handlers receive the previously stored
                                // complete receipt, null on the first completion, and run inside
                                // the same transaction as the job update.
                                AttendanceRecoveryReplacements(context, transport).enqueueCompleteTransition(previousReceipt, receipt!!)
                                AttendanceRecoveryInstallPoints(context, transport).noteComplete(previousReceipt, receipt!!)
                            }
                            // complete_receipt_json is replaced only by a complete receipt;
                            // partial and verifying results keep the last one. Without a receipt
                            // the stored count stays at previousCount, and complete rows wait 24
                            // hours before the next check while others wait 15 minutes.
                            db.execSQL(
                                """UPDATE attendance_recovery_point_jobs_v1 SET status=?,native_head=?,offline_head=?,point_id=?,dependency_hash=?,
                verified_pack_count=?,verified_at=?,last_error=?,last_check_at=?,next_check_at=?,no_progress_attempts=?,no_progress_since=?,
                complete_receipt_json=CASE WHEN ? IS NOT NULL THEN ? ELSE complete_receipt_json END WHERE company_id=? AND worker_id=? AND project_id=? AND install_key_id=? AND revision=?""",
                                listOf<Any?>(
                                    status,
                                    nativeId,
                                    offlineId,
                                    receipt?.optString("pointId"),
                                    receipt?.optString("dependencyHash"),
                                    receipt?.optLong("verifiedPackCount") ?: previousCount,
                                    if (status == "complete") receipt!!.getLong("verifiedAt") else null,
                                    partialReason.takeIf { it.isNotEmpty() },
                                    now,
                                    now + when (status) { "complete" -> 24 * 60 * 60 * 1000L; else -> 15 * 60 * 1000L },
                                    attempts,
                                    since,
                                    if (status == "complete") receipt!!.toString() else null,
                                    if (status == "complete") receipt!!.toString() else null,
                                ).plus(owner.toList()).toTypedArray(),
                            )
                            true
                        }
                    }
                    // Marked successful even when no row matched, since that branch wrote nothing.
                    db.setTransactionSuccessful()
                    ready
                } finally {
                    db.endTransaction()
                }
            }
        }
        // A failed commit reports stale if the configuration still holds, otherwise
        // authorization_required.
        if (!committed) return JSONObject(mapOf("status" to if (current(cfg)) "stale" else "authorization_required")).toString()
        // Needs three or more attempts and at least 30 minutes since the first; with 15-minute
        // spacing, attempts at since, since+15 and since+30 minutes make it true.
        val noProgress = attempts >= 3 && since != null && now - since >= 30 * 60 * 1000L
        return JSONObject(linkedMapOf("status" to status, "projectId" to project, "noProgress" to noProgress)).toString()
    }

    /**
     * In NOT_REBASING, native drafts block only when native_cut_sequence is set, while offline_v2
     * drafts in those phases always block.
     */
    companion object {
        // Skips jobs whose project still has a draft in capturing, checking or promised phase.
        private const val NOT_REBASING =
            "NOT EXISTS(SELECT 1 FROM attendance_recovery_drafts_v1 d INDEXED BY idx_attendance_recovery_draft_owner\n      WHERE d.company_id=attendance_recovery_point_jobs_v1.company_id AND d.worker_id=attendance_recovery_point_jobs_v1.worker_id\n      AND d.install_key_id=attendance_recovery_point_jobs_v1.install_key_id AND d.project_id=attendance_recovery_point_jobs_v1.project_id\n      AND d.phase IN ('capturing','checking','promised') AND (d.source='offline_v2' OR (d.source='native' AND d.native_cut_sequence IS NOT NULL)))"
        /**
         * Serializes runOnce calls in this process; runOnce takes AttendanceRecoverySpool.lock
         * while holding it.
         */
        private val lock = Any()

        /**
         * Hashing a JSON array of the five parts keeps them separate, so ("ab","c") and ("a","bc")
         * give different hash inputs; callers must pass the parts in this order.
         */
        internal fun epochKey(company: String, worker: String, install: String, project: String, source: String) =
            "attendance_recovery_source_epoch_v1:${AttendanceRecoveryPack.hash(JSONArray(listOf(company, worker, install, project, source)).toString())}"
    }
}
