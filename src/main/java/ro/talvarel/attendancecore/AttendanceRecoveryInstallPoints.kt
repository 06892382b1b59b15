/*
 * Keeps one recovery install-point state record per owner in the attendance_schema_meta table and
 * advances it by polling the backend's install-point verification action. runOnce reads the record
 * under the shared spool lock and starts a fresh request when needed. It then signs and sends the
 * request outside that lock, validates the returned receipt, and commits the new state only if the
 * stored text has not changed meanwhile. noteComplete raises a generation counter inside the
 * caller's transaction so later runs know newer data exists, while status and coverageAuthority
 * only read the record. Each entry point first checks that the stored config is unexpired and
 * still names the same owner, grant and backend.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full-install recovery point verifier.
 * It verifies server inventory receipts only; local source coverage is not assessed.
 */
class AttendanceRecoveryInstallPoints(
    private val context: Context,
    private val transport: AttendanceRecoveryTransport,
) {
    /**
     * Fetched from the shared helper singleton on every access, so reads, writes and the caller's
     * transaction in noteComplete all use one database.
     */
    private val db: SQLiteDatabase
        get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase

    /**
     * Returns the first column of the matching row, or null when no row exists; the cursor is
     * closed by use even if getString throws.
     */
    private fun read(key: String): String? = db.rawQuery(
        "SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?",
        arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Parsed afresh on every call; a stored value that is not valid JSON throws from the
     * JSONObject constructor instead of yielding null.
     */
    private fun config(): JSONObject? = read(CONFIG_KEY)?.let { JSONObject(it) }

    /**
     * Re-reads the config instead of trusting cfg, so a config that was replaced or expired
     * between steps makes the caller stop. An expiresAt equal to now, or missing (read as 0),
     * counts as expired. Fields are compared with optString, so a key absent from both sides
     * matches as an empty string.
     */
    private fun current(cfg: JSONObject): Boolean {
        val live = config() ?: return false
        if (live.optLong("expiresAt") <= System.currentTimeMillis()) return false
        return (OWNER_KEYS + listOf("grantId", "backendUrl")).all { live.optString(it) == cfg.optString(it) }
    }

    /**
     * The row key hashes the JSON array of companyId, workerId and installKeyId in that order, so
     * each owner triple gets its own row; getString throws if any of them is missing.
     */
    private fun key(cfg: JSONObject): String {
        val ownerJson = JSONArray(OWNER_KEYS.map { cfg.getString(it) })
        return "$KEY_PREFIX${AttendanceRecoveryPack.hash(ownerJson.toString())}"
    }

    /**
     * Fresh state has no requestId, so the first runOnce pass always starts a new request; version
     * 1 is the only version runOnce accepts.
     */
    private fun empty(): JSONObject = JSONObject(
        mapOf("version" to 1, "generation" to 0, "revision" to 0, "nextAt" to 0,
            "noProgressAttempts" to 0, "status" to "not_started")
    )

    /**
     * The limit applies to the UTF-8 bytes of the serialized text and is checked before writing;
     * INSERT OR REPLACE overwrites any existing row for the key.
     */
    private fun write(key: String, value: JSONObject) {
        val text = value.toString()
        if (text.toByteArray().size > MAX_STATE_BYTES) {
            throw IllegalStateException("recovery_inventory_metadata_limit")
        }
        db.execSQL(
            "INSERT OR REPLACE INTO attendance_schema_meta(meta_key,meta_value,updated_at) VALUES(?,?,?)",
            arrayOf(key, text, System.currentTimeMillis())
        )
    }

    /**
     * Must run inside an open transaction so the generation bump commits or rolls back with the
     * caller's own write. A next with the same pointId as previous returns without change, no
     * config returns silently, and an owner that differs from the live config throws.
     */
    fun noteComplete(previous: String?, next: JSONObject) {
        synchronized(AttendanceRecoverySpool.lock) {
            if (!db.inTransaction()) throw IllegalStateException("recovery_inventory_requires_transaction")
            if (previous != null && JSONObject(previous).optString("pointId") == next.getString("pointId")) return
            val cfg = config() ?: return
            if (!current(cfg) || OWNER_KEYS.any { cfg.getString(it) != next.getString(it) }) {
                throw IllegalStateException("recovery_inventory_owner")
            }
            val key = key(cfg)
            val state = read(key)?.let(::JSONObject) ?: empty()
            // runOnce compares this counter with capturedGeneration to tell whether data arrived
            // after the last capture started.
            val generation = state.getLong("generation") + 1
            if (generation !in 1..MAX_NUMBER) throw IllegalStateException("recovery_inventory_generation")
            state.put("generation", generation)
            // Pulls the next run forward, but never earlier than 15 minutes after the last start:
            // lastStartedAt 10:00 and now 10:05 give nextAt 10:15; with no lastStartedAt (0),
            // nextAt is now.
            state.put("nextAt", maxOf(System.currentTimeMillis(), state.optLong("lastStartedAt") + MIN_START_INTERVAL))
            write(key, state)
        }
    }

    /**
     * Builds the JSON status string. Without currentConfig, owner and lastComplete are reported as
     * null; with it, a lastComplete belonging to another owner throws instead of being shown.
     */
    private fun report(
        state: JSONObject?,
        statusOverride: String? = null,
        currentConfig: JSONObject? = null
    ): String {
        val now = System.currentTimeMillis()
        val receipt = state?.optJSONObject("receipt")
        val lastComplete = state?.optJSONObject("lastComplete")
        if (currentConfig != null && lastComplete != null &&
            OWNER_KEYS.any { lastComplete.optString(it) != currentConfig.getString(it) }
        ) throw IllegalStateException("recovery_inventory_owner")
        return JSONObject(mapOf(
            "status" to (statusOverride ?: state?.optString("status") ?: "not_started"),
            "scope" to "server_inventory", "localCoverage" to "not_assessed",
            "projectCount" to (receipt?.optLong("projectCount") ?: 0L),
            "lastVerifiedAt" to lastComplete?.optLong("verifiedAt"),
            "owner" to currentConfig?.let { cfg -> JSONObject(OWNER_KEYS.associateWith { cfg.getString(it) }) },
            "lastComplete" to lastComplete?.takeIf { currentConfig != null }?.let {
                JSONObject(mapOf("pointId" to it.getString("pointId"),
                    "inventoryHash" to it.getString("inventoryHash"),
                    "verifiedAt" to it.getLong("verifiedAt")))
            },
            "newerDataPending" to ((receipt?.optBoolean("newerDataPending", true) ?: true) ||
                (state != null && state.optLong("generation") > state.optLong("capturedGeneration"))),
            "reason" to state?.optString("reason")?.takeIf(String::isNotEmpty),
            "noProgress" to (state != null && state.optInt("noProgressAttempts") >= 3 &&
                !state.isNull("noProgressSince") && now - state.getLong("noProgressSince") >= 1_800_000L)
        )).toString()
    }

    fun status(): String = synchronized(AttendanceRecoverySpool.lock) {
        val cfg = config() ?: return report(null, "disabled")
        if (!current(cfg)) return report(null, "authorization_required")
        report(read(key(cfg))?.let(::JSONObject), currentConfig = cfg)
    }

    /**
     * Hands back the config and the last complete receipt as a pair for callers that need proof of
     * a finished inventory. It throws rather than returning partial data when the owner differs,
     * no complete receipt is stored or its status is not complete.
     */
    internal fun coverageAuthority(owner: JSONObject): Pair<JSONObject, JSONObject> = synchronized(AttendanceRecoverySpool.lock) {
        val cfg = config() ?: throw IllegalStateException("recovery_not_configured")
        if (!current(cfg) || OWNER_KEYS.any { owner.optString(it) != cfg.getString(it) }) {
            throw IllegalStateException("recovery_inventory_owner")
        }
        val lastComplete = read(key(cfg))?.let(::JSONObject)?.optJSONObject("lastComplete")
            ?: throw IllegalStateException("recovery_inventory_unavailable")
        if (lastComplete.optString("status") != "complete" ||
            OWNER_KEYS.any { lastComplete.optString(it) != cfg.getString(it) }
        ) throw IllegalStateException("recovery_inventory_owner")
        cfg to lastComplete
    }

    /**
     * Accepts only whole numbers in 0..MAX_NUMBER: 3.0 passes, 3.5 fails the round-trip through
     * Long, and a string fails the Number cast. A missing key makes get throw JSONException.
     */
    private fun number(value: JSONObject, key: String): Long {
        val number = value.get(key) as? Number
        if (number == null || number.toDouble() != number.toLong().toDouble() || number.toLong() !in 0..MAX_NUMBER) {
            throw IllegalStateException("recovery_inventory_receipt_number")
        }
        return number.toLong()
    }

    /**
     * Checks a raw response against the config and the state snapshot that sent the request, and
     * returns a trimmed copy; any failure throws.
     */
    private fun validate(raw: String, cfg: JSONObject, state: JSONObject): JSONObject {
        if (raw.toByteArray().size > MAX_STATE_BYTES) throw IllegalStateException("recovery_inventory_receipt_size")
        val receipt = JSONObject(raw)
        if (receipt.optString("format") != "RecoveryInstallPointV1" ||
            receipt.optString("scope") != "install" ||
            receipt.optString("localCoverage") != "not_assessed" ||
            receipt.optString("requestId") != state.getString("requestId") ||
            OWNER_KEYS.any { receipt.optString(it) != cfg.getString(it) }
        ) throw IllegalStateException("recovery_inventory_receipt_owner")
        listOf("pointId", "inventoryHash").forEach {
            val text = receipt.getString(it)
            if (!text.matches(Regex("[a-f0-9]{64}"))) throw IllegalStateException("recovery_inventory_receipt_hash")
        }
        listOf("revision", "projectCount", "capturedAt", "sourceCut").forEach { number(receipt, it) }
        // Revision must be at least 1 and not below the stored revision; newerDataPending must be
        // a real JSON boolean, not a string.
        if (receipt.getLong("revision") < maxOf(1L, state.getLong("revision")) ||
            receipt.getLong("capturedAt") <= 0 ||
            receipt.get("newerDataPending") !is Boolean
        ) {
            throw IllegalStateException("recovery_inventory_receipt_progress")
        }
        val status = receipt.getString("status")
        if (status !in setOf("capturing", "partial", "complete")) {
            throw IllegalStateException("recovery_inventory_receipt_status")
        }
        // A partial receipt must carry one of FAILURE_REASONS; capturing and complete receipts
        // need reason absent or JSON null.
        when (status) {
            "partial" -> if (receipt.optString("reason") !in FAILURE_REASONS) {
                throw IllegalStateException("recovery_inventory_receipt_reason")
            }
            else -> if (!receipt.isNull("reason")) {
                throw IllegalStateException("recovery_inventory_receipt_reason")
            }
        }
        if (status == "complete") {
            if (number(receipt, "verifiedAt") < receipt.getLong("capturedAt")) {
                throw IllegalStateException("recovery_inventory_receipt_complete")
            }
        } else if (status == "capturing") {
            if (!receipt.isNull("verifiedAt")) throw IllegalStateException("recovery_inventory_receipt_time")
        } else {
            // Only a partial with recovery_key_unavailable may carry verifiedAt, which must then
            // be a valid number; other partials must leave it null.
            when (receipt.optString("reason")) {
                "recovery_key_unavailable" -> if (!receipt.isNull("verifiedAt")) {
                    number(receipt, "verifiedAt")
                }
                else -> if (!receipt.isNull("verifiedAt")) {
                    throw IllegalStateException("recovery_inventory_receipt_time")
                }
            }
        }
        // Within one request, a receipt must keep pointId, capturedAt and sourceCut. projectCount
        // may not shrink, an unchanged count needs an unchanged hash, and an unchanged revision
        // needs an unchanged count. Once verifiedAt is set it must stay equal and the status must
        // be complete or a key-unavailable partial.
        val prior = state.optJSONObject("receipt")
        if (prior != null) {
            if (receipt.getString("pointId") != prior.getString("pointId")) {
                throw IllegalStateException("recovery_inventory_receipt_retargeted")
            }
            listOf("capturedAt", "sourceCut").forEach {
                if (number(receipt, it) != number(prior, it)) {
                    throw IllegalStateException("recovery_inventory_receipt_retargeted")
                }
            }
            if (receipt.getLong("projectCount") < prior.getLong("projectCount")) {
                throw IllegalStateException("recovery_inventory_receipt_regressed")
            }
            if (receipt.getLong("projectCount") == prior.getLong("projectCount") &&
                receipt.getString("inventoryHash") != prior.getString("inventoryHash")
            ) throw IllegalStateException("recovery_inventory_receipt_hash")
            if (receipt.getLong("revision") == prior.getLong("revision") &&
                receipt.getLong("projectCount") != prior.getLong("projectCount")
            ) throw IllegalStateException("recovery_inventory_receipt_progress")
            if (!prior.isNull("verifiedAt") &&
                (number(receipt, "verifiedAt") != number(prior, "verifiedAt") ||
                    (status != "complete" && (status != "partial" || receipt.optString("reason") !=
                        "recovery_key_unavailable")))
            ) throw IllegalStateException("recovery_inventory_receipt_time")
        }
        // Copies only RECEIPT_FIELDS in fixed order and drops extra fields; every listed field
        // must be present, if only as JSON null, or get throws.
        return JSONObject().also { ordered ->
            RECEIPT_FIELDS.forEach { ordered.put(it, receipt.get(it)) }
        }
    }

    /**
     * runLock lives in the companion, so runs are serialized across all instances. Each pass does
     * up to 10 rounds within the time budget.
     */
    fun runOnce(): String = synchronized(runLock) {
        val cfg = config() ?: return report(null, "disabled")
        if (!current(cfg)) return report(null, "authorization_required")
        val key = key(cfg)
        val started = SystemClock.elapsedRealtime()
        repeat(10) {
            if (!current(cfg)) return report(null, "authorization_required")
            // The budget uses elapsedRealtime so wall-clock changes cannot stretch or cut it.
            if (SystemClock.elapsedRealtime() - started >= RUN_BUDGET_MS) return status()
            val beforeRaw = synchronized(AttendanceRecoverySpool.lock) {
                if (!current(cfg)) return@synchronized null
                val found = read(key)?.let(::JSONObject) ?: empty()
                if (found.getInt("version") != 1) throw IllegalStateException("recovery_inventory_state_version")
                val time = System.currentTimeMillis()
                // A pass that is not due yet yields null, and the caller returns the current
                // status.
                if (found.optLong("nextAt") > time) return@synchronized null
                val prior = found.optJSONObject("receipt")
                // && binds tighter than ||: retry after a complete receipt only if the generation
                // moved on, or after any partial except recovery_key_unavailable.
                val retryable = prior?.optString("status") == "complete" &&
                    found.getLong("generation") > found.optLong("capturedGeneration") ||
                    prior?.optString("status") == "partial" &&
                    prior.optString("reason") != "recovery_key_unavailable"
                // Starts a new request when none exists, or when a retry is due and 15 minutes
                // have passed since the last start. It resets revision to 0 and records which
                // generation this capture covers.
                if (!found.has("requestId") || (retryable && time - found.optLong("lastStartedAt") >= MIN_START_INTERVAL)) {
                    found.put("requestId", UUID.randomUUID().toString())
                        .put("revision", 0)
                        .put("lastStartedAt", time)
                        .put("capturedGeneration", found.getLong("generation"))
                        .put("status", "capturing")
                    found.remove("receipt")
                    found.remove("reason")
                }
                // Written even when unchanged, so beforeRaw exactly matches the stored text for
                // the compare-before-commit check.
                write(key, found)
                found.toString()
            } ?: return status()
            val before = JSONObject(beforeRaw)
            val expectedRevision = before.getLong("revision")
            val firstCycle = expectedRevision == 0L
            // The network call runs outside the spool lock. Any exception, including a validation
            // failure, becomes a null receipt that is recorded as partial with reason
            // recovery_inventory_pending.
            val receipt = try {
                if (!current(cfg)) throw IllegalStateException("recovery_inventory_authority_changed")
                val grantId = cfg.getString("grantId")
                // The signed payload binds the grant, the request and the expected revision
                // together.
                val payload = JSONArray(listOf("attendance_recovery_install_point_v1", grantId,
                    before.getString("requestId"), expectedRevision)).toString()
                val signed = JSONObject(AttendanceOperationIntegrity.signRecoveryMessage(payload))
                // The signing key must still be the configured installKeyId, or the round is
                // rejected.
                if (signed.getString("keyId") != cfg.getString("installKeyId")) {
                    throw IllegalStateException("recovery_install_key_changed")
                }
                val request = JSONObject(mapOf("grantId" to cfg.getString("grantId"),
                    "requestId" to before.getString("requestId"),
                    "expectedRevision" to expectedRevision, "signature" to signed.getString("signature")))
                val response = transport.action(cfg.getString("backendUrl"),
                    "attendanceRecoveryPointStorage:verifyInstallPoint",
                    JSONObject(mapOf("request" to request)).toString())
                validate(response, cfg, before)
            } catch (e: Exception) {
                null
            }
            val rejection = if (receipt == null) "recovery_inventory_pending" else null
            if (!current(cfg)) return report(null, "authorization_required")
            val time = System.currentTimeMillis()
            val status = receipt?.getString("status") ?: "partial"
            // Capturing counts as progress only above max(1, expected): expected 0 and revision 1
            // is not progress, revision 2 is.
            val progress = if (status == "complete") true else if (status == "capturing") {
                receipt!!.getLong("revision") > maxOf(1L, expectedRevision)
            } else false
            val noProgress = if (progress) 0 else minOf(1_000_000, before.optInt("noProgressAttempts") + 1)
            before.put("status", status).put("noProgressAttempts", noProgress)
            if (progress) before.remove("noProgressSince") else if (before.isNull("noProgressSince")) before.put("noProgressSince", time)
            val reason = rejection ?: receipt?.optString("reason")?.takeIf { it.isNotEmpty() && it != "null" }
            if (reason == null) before.remove("reason") else before.put("reason", reason)
            if (receipt != null) {
                before.put("receipt", receipt).put("revision", receipt.getLong("revision"))
                if (status == "complete") before.put("lastComplete", receipt)
            }
            // Complete waits 15 minutes if the generation moved on, else 24 hours. Capturing with
            // progress, or on the first cycle, waits 0 and loops again. Backoff is 30 s times
            // 2^(attempts-1): 1 gives 30 s, 3 gives 120 s, and 8 or more gives 3 840 000, capped
            // to 3 600 000.
            val wait = when (status) {
                "complete" -> if (before.getLong("generation") > before.getLong("capturedGeneration")) 900_000L else 86_400_000L
                "capturing" -> if (!progress && !firstCycle) minOf(3_600_000L, 30_000L * (1L shl minOf(noProgress - 1, 7))) else 0L
                else -> if (reason == "recovery_key_unavailable" || receipt == null) minOf(3_600_000L, 30_000L * (1L shl minOf(noProgress - 1, 7))) else 3_600_000L
            }
            before.put("nextAt", time + wait)
            // Commit only if the stored state is unchanged since this attempt read it.
            val committed = synchronized(AttendanceRecoverySpool.lock) {
                // String equality with the text written earlier; any write in between, such as
                // noteComplete, makes this attempt's result be discarded.
                if (!current(cfg) || read(key) != beforeRaw) false else { write(key, before); true }
            }
            // Reports stale when another writer changed the row, or authorization_required when
            // the config is no longer current.
            if (!committed) return report(null, if (current(cfg)) "stale" else "authorization_required")
            // Only a capturing result with zero wait goes on to another round.
            if (status != "capturing" || wait > 0L) return report(before)
        }
        // After 10 rounds without settling, pushes the next attempt 30 seconds out.
        synchronized(AttendanceRecoverySpool.lock) {
            if (current(cfg)) read(key)?.let {
                val found = JSONObject(it)
                found.put("nextAt", System.currentTimeMillis() + 30_000L)
                write(key, found)
            }
        }
        return status()
    }

    companion object {
        private const val CONFIG_KEY = "attendance_recovery_config_v1"
        private const val KEY_PREFIX = "attendance_recovery_install_point_v1:"
        private const val MAX_STATE_BYTES = 8 * 1024
        /**
         * Upper bound for receipt numbers and the generation counter.
         */
        private const val MAX_NUMBER = 9_007_199_254_740_991L
        private const val MIN_START_INTERVAL = 15 * 60 * 1000L
        /**
         * Shared by every instance, which serializes all runOnce calls.
         */
        private val runLock = Any()
        private val OWNER_KEYS = listOf("companyId", "workerId", "installKeyId")
        /**
         * The only reasons a partial receipt may carry.
         */
        private val FAILURE_REASONS = setOf(
            "recovery_key_unavailable",
            "recovery_inventory_source_unavailable",
            "recovery_inventory_assignments_changed",
            "recovery_project_forbidden",
            "recovery_inventory_scope",
            "recovery_dependency_unavailable",
            "recovery_key_mismatch",
            "recovery_key_limit"
        )
        /**
         * Fields kept from a validated receipt, in stored order; all must be present in the
         * response.
         */
        private val RECEIPT_FIELDS = listOf(
            "format", "scope", "localCoverage", "requestId", "pointId",
            "companyId", "workerId", "installKeyId", "status", "revision",
            "projectCount", "capturedAt", "sourceCut", "inventoryHash",
            "verifiedAt", "reason", "newerDataPending"
        )
        /**
         * Wall-time limit for one runOnce, checked before each round.
         */
        private const val RUN_BUDGET_MS = 10_000L
    }
}
