/*
 * Validates a small JSON request for one page of the backend install-point manifest, signs a read
 * action with the install key, and fetches the page through the transport. It checks the page's
 * receipt and items against the local point, then returns a JSON page that reports, per project,
 * native and offline coverage. readPage drives the whole flow: coverageAuthority supplies the
 * config and point, pack and nativeFrontier check spooled pack metadata, and the native stream
 * table supplies the sequence that the frontier must reach. Item work runs under the spool lock
 * and a database transaction, and the authority is rechecked before and after it. The manifest
 * hash is chained from a genesis value across pages through previousHash and is compared with
 * inventoryHash only on the final page.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads one page of the backend install-point manifest and reports, per project,
 * whether the local native stream and offline pack cover it.
 */
class AttendanceRecoveryLocalCoverage(
    private val context: Context,
    private val transport: AttendanceRecoveryTransport
) {
    /**
     * Looked up through the helper on every access rather than stored in a field.
     */
    private val db: SQLiteDatabase
        get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase

    /**
     * Builds a new instance on every access.
     */
    private val inventories: AttendanceRecoveryInstallPoints
        get() = AttendanceRecoveryInstallPoints(context, transport)

    /**
     * Returns null when no row holds the key; readPage treats a missing native epoch as
     * unavailable.
     */
    private fun meta(key: String): String? = db.rawQuery(
        "SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?",
        arrayOf(key)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Accepts only JSON numbers that are whole and within 0..MAX_NUMBER; 3.0 yields 3, while 3.5,
     * -1 and the string "3" throw.
     */
    private fun number(value: JSONObject, key: String): Long {
        val raw = value.get(key)
        if (raw !is Number) throw IllegalStateException("recovery_coverage_number")
        // For 3.5, toLong gives 3, and 3.0 differs from 3.5, so the value is rejected as
        // non-integral.
        val integer = raw.toDouble() == raw.toLong().toDouble()
        if (!integer || raw.toLong() !in 0..MAX_NUMBER) throw IllegalStateException("recovery_coverage_number")
        return raw.toLong()
    }

    /**
     * Summarises spooled pack id only when its metadata is verified and matches cfg's owner
     * fields, the project and the source; a mismatch returns null, so the item is just uncovered,
     * but a malformed sequence still throws.
     */
    private fun pack(cfg: JSONObject, project: String, source: String, id: String): JSONObject? {
        val metadata = AttendanceRecoverySpool(context).metadata(id) ?: return null
        if (metadata.optString("state") != "verified" ||
            OWNER.any { metadata.optString(it) != cfg.getString(it) } ||
            metadata.optString("projectId") != project ||
            metadata.optString("source") != source ||
            metadata.isNull("baselineCompleteSequence")
        ) return null
        val through = number(metadata, "toSequence")
        val baseline = number(metadata, "baselineCompleteSequence")
        // Baseline 5 with toSequence 9 passes; toSequence 4 or baseline 0 returns null.
        if (baseline < 1 || through < baseline) return null
        return JSONObject(mapOf(
            "packId" to id,
            "epoch" to metadata.getString("epoch"),
            "throughSequence" to through,
            "baselineSequence" to baseline,
            "draftId" to metadata.opt("draft_id")
        ))
    }

    /**
     * Native sequence covered by [pack]: its own end when it belongs to the current
     * epoch without a draft, otherwise its end rebased onto the selected native line's cut.
     */
    private fun nativeFrontier(cfg: JSONObject, project: String, pack: JSONObject, epoch: String): Long? {
        if (pack.getString("epoch") == epoch && pack.isNull("draftId"))
            return pack.getLong("throughSequence")
        val line = AttendanceRecoveryNativeRebase(context).selected(JSONObject(mapOf(
            "companyId" to cfg.getString("companyId"),
            "workerId" to cfg.getString("workerId"),
            "installKeyId" to cfg.getString("installKeyId"),
            "projectId" to project
        ))) ?: return null
        // The rebase is exact only when the selected line shares the pack's epoch and draft and
        // its wire sequence equals the pack's baseline.
        if (line.getString("epoch") != pack.getString("epoch") ||
            line.getString("draft_id") != pack.optString("draftId") ||
            line.getLong("native_wire_sequence") != pack.getLong("baselineSequence")
        ) return null
        val cut = line.getLong("native_cut_sequence")
        if (cut !in 0..MAX_NUMBER) return null
        // With cut 100, throughSequence 9 and baseline 5, the frontier is 104; a result outside
        // 0..MAX_NUMBER gives null.
        val frontier = cut + pack.getLong("throughSequence") - pack.getLong("baselineSequence")
        return frontier.takeIf { it in 0..MAX_NUMBER }
    }

    /**
     * Returns a RecoveryLocalCoveragePageV1 JSON string, or throws on any request, signature,
     * receipt, gap or hash mismatch.
     */
    fun readPage(input: String): String {
        // Rejects over-long input before it is parsed.
        if (input.length > 4096) throw IllegalArgumentException("recovery_coverage_request")
        val request = JSONObject(input).also { o ->
            val allowed = OWNER + listOf("pointId", "afterOrdinal", "previousHash")
            // The key set must match exactly, so pointId and previousHash must be present even
            // when their value is JSON null.
            if (o.keys().asSequence().toSet() != allowed.toSet()) {
                throw IllegalArgumentException("recovery_coverage_request")
            }
            // Owner fields must be non-empty strings of at most 256 characters.
            if (OWNER.any { o.get(it) !is String || o.getString(it).isEmpty() || o.getString(it).length > 256 })
                throw IllegalArgumentException("recovery_coverage_owner")
        }
        // afterOrdinal counts the manifest items already read; 0 starts at the beginning.
        val after = number(request, "afterOrdinal")
        val (cfg, point) = inventories.coverageAuthority(request)
        // A caller that names a point, or continues past the start, must still see the current point.
        if ((!request.isNull("pointId") || after != 0L) &&
            request.optString("pointId") != point.getString("pointId"))
            throw IllegalStateException("recovery_coverage_changed")
        // after may equal projectCount, which asks for an empty final page.
        if (after > number(point, "projectCount")) throw IllegalStateException("recovery_coverage_cursor")
        // The chain seed depends only on pointId, so each point starts from its own genesis hash.
        val genesis = JSONArray(listOf("RecoveryInstallPointV1", point.getString("pointId")))
            .toString().let(AttendanceRecoveryPack::hash)
        // A first page may omit previousHash or pass the genesis value; later pages must pass a
        // 64-hex hash, normally the manifestHash returned for the prior page.
        var manifestHash = when {
            after == 0L && (request.isNull("previousHash") || request.optString("previousHash") == genesis) -> genesis
            after != 0L && request.optString("previousHash").matches(HASH) -> request.getString("previousHash")
            else -> throw IllegalStateException("recovery_coverage_manifest_hash")
        }
        val action = JSONObject(mapOf(
            "grantId" to cfg.getString("grantId"),
            "requestId" to point.getString("requestId"),
            "expectedRevision" to point.getLong("revision")
        ))
        val message = JSONArray(listOf(
            "attendance_recovery_install_point_v1", action.getString("grantId"),
            action.getString("requestId"), action.getLong("expectedRevision")
        )).toString()
        val signature = JSONObject(AttendanceOperationIntegrity.signRecoveryMessage(message))
        // Aborts before any network call if signing used a different key than the configured
        // install key.
        if (signature.getString("keyId") != cfg.getString("installKeyId"))
            throw IllegalStateException("recovery_install_key_changed")
        action.put("signature", signature.getString("signature"))
        val response = transport.action(
            cfg.getString("backendUrl"),
            "attendanceRecoveryPointStorage:readInstallManifestPage",
            JSONObject(mapOf("request" to action, "afterOrdinal" to after)).toString()
        )
        // Caps the response at 64 KiB of UTF-8 before parsing.
        if (response.toByteArray(Charsets.UTF_8).size > 65536)
            throw IllegalStateException("recovery_coverage_limit")
        val page = JSONObject(response)
        val receipt = page.getJSONObject("receipt")
        val items = page.getJSONArray("items")
        // The receipt must be a complete install-scope receipt whose owner and identity fields
        // equal the point's, and the page must echo the point's id, inventory hash and project
        // count.
        if (receipt.optString("format") != "RecoveryInstallPointV1" ||
            receipt.optString("scope") != "install" ||
            receipt.optString("status") != "complete" ||
            receipt.optString("localCoverage") != "not_assessed" ||
            !receipt.isNull("reason") || receipt.get("newerDataPending") !is Boolean ||
            !(OWNER + IDENTITY).all { receipt.get(it) == point.get(it) } ||
            !listOf("pointId", "inventoryHash", "projectCount")
                .all { page.get(it) == point.get(it) }
        ) throw IllegalStateException("recovery_coverage_receipt")
        val total = number(point, "projectCount")
        // Pages hold 50 items except the last: with total 120 and after 100, exactly 20 items are
        // expected, end is 120 and nextAfterOrdinal must be null; with after 50, it must be 100.
        if (items.length().toLong() != minOf(50L, total - after)) throw IllegalStateException("recovery_coverage_gap")
        val end = after + items.length()
        if (if (end == total) !page.isNull("nextAfterOrdinal") else number(page, "nextAfterOrdinal") != end)
            throw IllegalStateException("recovery_coverage_gap")
        // Detects a duplicate projectId within this page only.
        val seen = LinkedHashSet<String>()
        synchronized(AttendanceRecoverySpool.lock) {
            // Re-reads the authority and fails if the owner, grant, backend or any point identity
            // field differs from those used to sign and fetch.
            fun authorityUnchanged() {
                val (nextCfg, nextPoint) = inventories.coverageAuthority(request)
                if (!(OWNER + listOf("grantId", "backendUrl")).all {
                        nextCfg.getString(it) == cfg.getString(it)
                    } || !IDENTITY.all { nextPoint.get(it) == point.get(it) }
                ) throw IllegalStateException("recovery_coverage_changed")
            }
            // Checked once the lock is held, so the local reads below see the same authority that
            // signed the request.
            authorityUnchanged()
            db.beginTransaction()
            try {
                // A missing epoch throws inside the try, so the transaction ends without being
                // marked successful.
                val epoch = meta("attendance_recovery_native_epoch_v1")
                    ?: throw IllegalStateException("recovery_coverage_unavailable")
                // True only when a baseline row exists with complete 1 and invalid_rows 0; with no
                // row, every item reports nativeCovered false.
                val nativeComplete = db.rawQuery("""SELECT complete,invalid_rows FROM
                    attendance_recovery_native_baselines_v1 WHERE company_id=? AND worker_id=?""",
                    arrayOf(cfg.getString("companyId"), cfg.getString("workerId")))
                    .use { c -> c.moveToFirst() && c.getInt(0) == 1 && c.getInt(1) == 0 }
                val arr = JSONArray()
                for (index in 0 until items.length()) {
                    val value = items.getJSONObject(index)
                    // Ordinals must run consecutively from after+1, so a page starting at after 50
                    // must begin with ordinal 51.
                    if (!value.getString("projectId").matches(Regex("[A-Za-z0-9_-]{1,256}")) ||
                        !seen.add(value.getString("projectId")) || number(value, "ordinal") != after + index + 1)
                        throw IllegalStateException("recovery_coverage_gap")
                    if (listOf("pointId", "nativeHead", "offlineHead", "dependencyHash").any {
                            !value.getString(it).matches(HASH)
                        }) throw IllegalStateException("recovery_coverage_hash")
                    // Both revision and verification time must be positive.
                    if (number(value, "pointRevision") <= 0 || number(value, "verifiedAt") <= 0)
                        throw IllegalStateException("recovery_coverage_number")
                    // Chain each item into the running manifest hash.
                    manifestHash = JSONArray(listOf(
                        manifestHash, after + index + 1, value.getString("projectId"), value.getString("pointId"),
                        value.getLong("pointRevision"), value.getString("nativeHead"),
                        value.getString("offlineHead"), value.getString("dependencyHash"),
                        value.getLong("verifiedAt")
                    )).toString().let(AttendanceRecoveryPack::hash)
                    val project = value.getString("projectId")
                    // Each lookup returns null unless the spool holds a verified pack for this
                    // owner, project and source.
                    val native = pack(cfg, project, "native", value.getString("nativeHead"))
                    val offline = pack(cfg, project, "offline_v2", value.getString("offlineHead"))
                    // Yields next_sequence only when it lies in 1 until 2^53 and the baseline lies
                    // in 1..next; otherwise null.
                    val stream = db.rawQuery("""SELECT next_sequence,baseline_sequence FROM
                        attendance_recovery_native_streams_v1 WHERE company_id=?
                        AND worker_id=? AND project_id=?""",
                        arrayOf(cfg.getString("companyId"), cfg.getString("workerId"), project))
                        .use { c ->
                            if (!c.moveToFirst() || c.isNull(1)) null else
                                c.getLong(0).takeIf { it in 1 until (1L shl 53) }?.let { next ->
                                    c.getLong(1).takeIf { it in 1..next }?.let { next }
                                }
                        }
                    val frontier = native?.let { nativeFrontier(cfg, project, it, epoch) }
                    // Covered when frontier reaches next_sequence, e.g. frontier 104 against next
                    // 104, and the baseline is complete.
                    arr.put(JSONObject(linkedMapOf(
                        "ordinal" to after + index + 1,
                        "projectId" to project,
                        "nativeCovered" to (nativeComplete && stream != null && frontier != null && frontier >= stream),
                        "offline" to offline
                    )))
                }
                // A change in authority during the local reads discards the whole page.
                authorityUnchanged()
                // Only the last page can prove that the chained hash equals the point's inventory
                // hash.
                if (end == total && manifestHash != point.getString("inventoryHash"))
                    throw IllegalStateException("recovery_coverage_manifest_hash")
                // The echoed manifestHash becomes previousHash for the next page request.
                val result = JSONObject(linkedMapOf(
                    "format" to "RecoveryLocalCoveragePageV1",
                    "receipt" to JSONObject().also { copy ->
                        (OWNER + IDENTITY + listOf("newerDataPending")).forEach {
                            copy.put(it, receipt.get(it))
                        }
                    },
                    "afterOrdinal" to after, "nextAfterOrdinal" to page.opt("nextAfterOrdinal"), "items" to arr,
                    "nativeEpoch" to epoch, "nativeBaselineComplete" to nativeComplete,
                    "manifestHash" to manifestHash
                )).toString()
                // The output is held to the same 64 KiB bound as the response.
                if (result.toByteArray(Charsets.UTF_8).size > 65536)
                    throw IllegalStateException("recovery_coverage_limit")
                db.setTransactionSuccessful()
                return result
            } finally {
                // Ends the transaction either way; it is marked successful only when the result
                // was built.
                db.endTransaction()
            }
        }
    }

    internal companion object {
        /**
         * 2^53 - 1, the largest integer a double holds exactly.
         */
        private const val MAX_NUMBER = 9007199254740991L
        private val OWNER = listOf("companyId", "workerId", "installKeyId")
        private val IDENTITY = listOf(
            "pointId", "requestId", "revision", "projectCount",
            "inventoryHash", "capturedAt", "verifiedAt", "sourceCut"
        )
        /**
         * Exactly 64 lowercase hexadecimal characters.
         */
        private val HASH = Regex("[a-f0-9]{64}")
    }
}
