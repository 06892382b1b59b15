/*
 * Keeps the device side of attendance recovery uploads. A checked configuration holds the owner
 * identity, the grant, the backend and an RSA public key, and it is stored as JSON in
 * attendance_schema_meta; the other entry points read it back and check that the caller or pack
 * has the same company, worker and install key. Packs are sealed into the spool either by stage
 * or, for native sources, page by page in prepareNative, which uses cursor to carry on each stream
 * after its latest pack. runOnce uploads sealed packs through the transport in a begin, put and
 * finish exchange, then records verified receipts and hands off to recovery points, replacements
 * and install points within one time budget. Configuration and staging share the spool lock, while
 * runOnce holds its own lock and calls stillCurrent again between steps, so a cleared or replaced
 * grant stops later work.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context and transport are passed on to each recovery point, replacement and install point
 * helper built here, so they all use the same database and network path.
 */
class AttendanceRecoveryUpload(private val context: Context, private val transport: AttendanceRecoveryTransport) {
    /**
     * Both getters run again on every access: each use of db calls getInstance, and each use of
     * spool builds a new spool object over the same context.
     */
    private val db get() = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
    private val spool get() = AttendanceRecoverySpool(context)
    /**
     * Returns null when the key has no row; the cursor is closed by use whether or not a row is
     * found.
     */
    private fun readMeta(key: String): String? = db.rawQuery("SELECT meta_value FROM attendance_schema_meta WHERE meta_key=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    /**
     * INSERT OR REPLACE overwrites any earlier value for the key and sets updated_at to the
     * current time.
     */
    private fun writeMeta(key: String, value: String) { db.execSQL("INSERT OR REPLACE INTO attendance_schema_meta(meta_key,meta_value,updated_at) VALUES(?,?,?)", arrayOf(key, value, System.currentTimeMillis())) }
    /**
     * Null means recovery is not configured; the stored text was written by configure, so it
     * parses back to the same fields.
     */
    private fun config(): JSONObject? = readMeta(CONFIG)?.let(::JSONObject)
    /**
     * getString throws when either object lacks a field, so a body missing an owner field fails
     * here as well as one whose values differ.
     */
    private fun sameOwner(config: JSONObject, body: JSONObject) {
        if (listOf("companyId", "workerId", "installKeyId").any { config.getString(it) != body.getString(it) }) {
            throw IllegalArgumentException("recovery_owner_mismatch")
        }
    }

    /**
     * Holding the spool lock keeps a new configuration from interleaving with stage, requestSync
     * or clear.
     */
    fun configure(json: String): String = synchronized(AttendanceRecoverySpool.lock) {
        require(json.length <= 8192) { "recovery_config_invalid" }
        val config = JSONObject(json)
        // The key set must match exactly, so a config with any extra or missing field is rejected.
        require(config.keys().asSequence().toSet() == setOf("companyId", "workerId", "installKeyId", "grantId", "expiresAt", "backendUrl", "publicKeySpki", "keyVersion", "keyFingerprint")) { "recovery_config_fields" }
        listOf("companyId", "workerId", "installKeyId", "grantId").forEach {
            // The `is String` test rejects numbers or booleans that getString would otherwise turn
            // into text.
            require(config.get(it) is String && config.getString(it).length in 1..256) { "recovery_config_invalid" }
        }
        // Only the backend constant of the HTTP transport is accepted, so a config cannot send
        // uploads anywhere else.
        require(config.getString("backendUrl") == AttendanceRecoveryHttpTransport.BACKEND_URL) { "recovery_backend_forbidden" }
        require(config.getString("keyVersion").matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "recovery_key_invalid" }
        // Comparing the double with the long read of the same field rejects fractional
        // milliseconds, and the window is at most 31 days: now + 2,678,400,000 ms passes, while
        // one more millisecond fails.
        val expires = config.getDouble("expiresAt")
        require(expires.isFinite() && expires == config.getLong("expiresAt").toDouble() && expires > System.currentTimeMillis() && expires <= System.currentTimeMillis() + 31L * 24 * 60 * 60 * 1000) { "recovery_grant_expired" }
        val spki = Base64.decode(config.getString("publicKeySpki"), Base64.NO_WRAP)
        // Bad Base64 or a non-SPKI encoding throws here, before any field is stored.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(spki)) as RSAPublicKey
        // The fingerprint is the hash of the raw decoded SPKI bytes, so the key must be exactly
        // the one the fingerprint names, with a 2048 to 4096 bit modulus.
        require(key.modulus.bitLength() in 2048..4096 && AttendanceRecoveryPack.hash(spki) == config.getString("keyFingerprint")) { "recovery_key_invalid" }
        // A config issued for another install key is refused, because every pack later carries and
        // is signed with this device's key.
        require(AttendanceOperationIntegrity.deviceIdentity()["keyId"] == config.getString("installKeyId")) { "recovery_install_key_changed" }
        writeMeta(CONFIG, config.toString())
        // The reply echoes only the owner and the expiry, not the grant or the key.
        JSONObject(mapOf("status" to "configured", "companyId" to config.getString("companyId"), "workerId" to config.getString("workerId"), "expiresAt" to config.getLong("expiresAt"))).toString()
    }

    /**
     * Only the config row is deleted; the native epoch, project cursors, status flags and last-run
     * summary stay. Afterwards requestSync and runOnce report disabled, while stage and cursor
     * throw.
     */
    fun clear(): String = synchronized(AttendanceRecoverySpool.lock) {
        db.execSQL("DELETE FROM attendance_schema_meta WHERE meta_key=?", arrayOf(CONFIG))
        return "{\"status\":\"disabled\"}"
    }

    fun requestSync(input: String): String = synchronized(AttendanceRecoverySpool.lock) {
        require(input.length <= 1024) { "recovery_owner_invalid" }
        val body = JSONObject(input)
        // A value that is not a string gives null from the safe cast, and null is not in 1..256,
        // so such a field fails the check.
        require(body.keys().asSequence().toSet() == setOf("companyId", "workerId", "installKeyId") && listOf("companyId", "workerId", "installKeyId").all { (body.get(it) as? String)?.length in 1..256 }) { "recovery_owner_invalid" }
        // The input is checked first, so malformed input throws even when recovery is disabled.
        val config = config() ?: return "{\"status\":\"disabled\"}"
        // A different owner throws rather than returning a status.
        sameOwner(config, body)
        // Fails when the stored grant has expired or been replaced, or when the device key no
        // longer matches the configured install key.
        if (!stillCurrent(config) || AttendanceOperationIntegrity.deviceIdentity()["keyId"] != config.getString("installKeyId")) return "{\"status\":\"authorization_required\"}"
        // Only registers background work; the upload itself happens later in runOnce.
        AttendanceRecoveryWorker.register(context)
        return "{\"status\":\"scheduled\"}"
    }

    /**
     * Used for offline_v2 packs made elsewhere: the plain pack is checked, its owner compared, and
     * it is then sealed with the configured public key and key version.
     */
    fun stage(plain: String): String = synchronized(AttendanceRecoverySpool.lock) {
        val config = config() ?: throw IllegalStateException("recovery_not_configured")
        val body = AttendanceRecoveryPack.validate(plain)
        sameOwner(config, body)
        require(body.getString("source") == "offline_v2") { "recovery_source_mismatch" }
        // The sealed result is passed on to the recovery points helper for its source epoch and
        // then returned unchanged.
        return spool.seal(plain, config.getString("publicKeySpki"), config.getString("keyVersion")).also {
            AttendanceRecoveryPoints(context, transport).rememberSourceEpoch(it)
        }
    }

    /**
     * Tells a producer where the next pack of a stream must start. A sealed latest pack ending at
     * 60 gives afterSequence 60 and previousPackId set to that pack. A preparing latest pack
     * covering 41 to 60 gives 40 and that pack's own previous id, so the same range is produced
     * again. A stream with no packs starts at 0.
     */
    fun cursor(input: String): String {
        val config = config() ?: throw IllegalStateException("recovery_not_configured")
        val body = JSONObject(input)
        sameOwner(config, body)
        require(body.getString("source") in listOf("offline_v2", "native") && body.getString("epoch").matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "recovery_cursor_invalid" }
        val streamId = AttendanceRecoveryPack.streamId(body)
        // The latest pack is the one with the highest to_sequence; it becomes null when there is
        // no row or the spool has no metadata for it.
        val latest = db.rawQuery("SELECT pack_id FROM attendance_recovery_packs_v1 WHERE stream_id=? ORDER BY to_sequence DESC LIMIT 1", arrayOf(streamId)).use {
            if (it.moveToFirst()) spool.metadata(it.getString(0)) else null
        }
        val preparing = latest?.optString("state") == "preparing"
        // Prune coverage is optional: any failure from the replacements helper just leaves
        // localPrune null.
        val prune = try { AttendanceRecoveryReplacements(context, transport).localPruneCoverage(body) } catch (_: Exception) { null }
        return JSONObject(mapOf(
            "afterSequence" to (if (preparing) latest!!.getLong("fromSequence") - 1 else latest?.getLong("toSequence") ?: 0L),
            "previousPackId" to (if (preparing) latest!!.opt("previousPackId") else latest?.opt("packId")),
            "preparing" to if (preparing) latest else null,
            "localPrune" to prune,
        )).toString()
    }

    /**
     * One random epoch per install, made on first use inside a transaction so the read and the
     * write happen together; later calls return the stored value.
     */
    private fun nativeEpoch(): String = db.run {
        beginTransaction()
        try { (readMeta(NATIVE_EPOCH) ?: UUID.randomUUID().toString().also { writeMeta(NATIVE_EPOCH, it) }).also { setTransactionSuccessful() } } finally { endTransaction() }
    }

    /**
     * Runs once per runOnce pass: it captures baselines, then builds at most one pack page for
     * each of up to 10 native project streams of the owner. A failure in one project marks the
     * export partial but does not stop the others.
     */
    private fun prepareNative(config: JSONObject) {
        // Capture a bounded page of baselines before exporting project packs.
        val capture = AttendanceRecoveryNativeCapture(context)
        capture.captureBaselinePage(config.getString("companyId"), config.getString("workerId"), 200)
        val rebase = AttendanceRecoveryNativeRebase(context)
        // The cursor key is per owner, hashed from company and worker, so different owners keep
        // separate positions.
        val cursorKey = NATIVE_PROJECT_CURSOR + AttendanceRecoveryPack.hash(config.getString("companyId") + ":" + config.getString("workerId"))
        var projectCursor = readMeta(cursorKey) ?: ""
        // Keyset paging: only projects sorted after the stored cursor are read, 10 per run, in
        // project_id order.
        val projects = db.rawQuery("SELECT project_id FROM attendance_recovery_native_streams_v1 WHERE company_id=? AND worker_id=? AND project_id>? ORDER BY project_id LIMIT 10", arrayOf(config.getString("companyId"), config.getString("workerId"), projectCursor)).use { cursorValue -> buildList { while (cursorValue.moveToNext()) add(cursorValue.getString(0)) } }
        val epoch = nativeEpoch()
        var rebaseStarted = false
        var pruneBudget = 200
        for (projectId in projects) {
            // A rebase is started at most once per run; after maybeStart returns true it is not
            // called again, while an exception leaves the flag false so the next project tries
            // again.
            if (!rebaseStarted) try { rebaseStarted = rebase.maybeStart(config, projectId) } catch (_: Exception) {}
            val ok = try {
                val body = JSONObject(mapOf("companyId" to config.getString("companyId"), "workerId" to config.getString("workerId"), "projectId" to projectId, "installKeyId" to config.getString("installKeyId"), "source" to "native", "epoch" to epoch))
                val generation = rebase.selected(body)
                // When a rebase generation is selected for this stream, its epoch replaces the
                // install epoch, so cursor and the pack both point at the generation's stream.
                if (generation != null) body.put("epoch", generation.getString("epoch"))
                val position = JSONObject(cursor(body.toString()))
                try {
                    // The prune budget of 200 is shared across all projects in the run; each call
                    // subtracts the count it returns.
                    pruneBudget -= capture.pruneVerifiedPrefix(body, position.optJSONObject("localPrune"), pruneBudget)
                } catch (_: Exception) {
                    // Source retention is best-effort.
                }
                // A null page means nothing new after afterSequence, which counts as success for
                // this project.
                val next = if (generation == null) capture.readPackPage(config.getString("companyId"), config.getString("workerId"), projectId, position.getLong("afterSequence"))
                    else rebase.readDelta(generation, position.getLong("afterSequence"))
                if (next == null) true else {
                    val preparing = position.optJSONObject("preparing")
                    if (preparing != null) {
                        // This rebuilds a preparing pack over exactly its old range. For example,
                        // toSequence 60 and a page starting at 41 keep 20 records; a page with
                        // fewer records fails the check and marks the export partial.
                        val count = (preparing.getLong("toSequence") - next.getLong("fromSequence") + 1).toInt()
                        check(count in 1..next.getJSONArray("records").length()) { "recovery_preparing_source_missing" }
                        next.put("records", JSONArray().also { array -> repeat(count) { array.put(next.getJSONArray("records").get(it)) } })
                        next.put("toSequence", preparing.getLong("toSequence"))
                        next.put("baselineCompleteSequence", preparing.get("baselineCompleteSequence"))
                    }
                    // linkedMapOf keeps the fields in this order in the serialized pack.
                    val pack = JSONObject(linkedMapOf(
                        "version" to 1, "companyId" to config.getString("companyId"), "workerId" to config.getString("workerId"), "projectId" to projectId, "installKeyId" to config.getString("installKeyId"),
                        "source" to "native", "epoch" to body.getString("epoch"), "fromSequence" to next.getLong("fromSequence"),
                        "toSequence" to next.getLong("toSequence"), "baselineCompleteSequence" to next.get("baselineCompleteSequence"),
                        "previousPackId" to position.get("previousPackId"), "records" to next.getJSONArray("records"),
                    ))
                    // The pack is sealed with the configured key, and the sealed result is
                    // registered with recovery points, in the same way as in stage.
                    val sealed = spool.seal(pack.toString(), config.getString("publicKeySpki"), config.getString("keyVersion"))
                    AttendanceRecoveryPoints(context, transport).rememberSourceEpoch(sealed)
                    true
                }
            } catch (_: Exception) { false }
            // The partial flag is only ever written here, never reset, so one failing project
            // leaves it set.
            if (!ok) writeMeta(NATIVE_EXPORT_STATUS, "partial")
        }
        // Rebase work is resumed once per run after the project loop; a failure only sets the
        // rebase status to partial.
        try { rebase.resumeOnce(config) } catch (_: Exception) { writeMeta(NATIVE_REBASE_STATUS, "partial") }
        // A full batch moves the cursor to its last project, so the next run continues from there;
        // a short batch resets it so the next run starts over, e.g. 10 projects leave the cursor
        // at the tenth, 4 projects reset it.
        projectCursor = if (projects.size >= 10) projects.last() else ""
        writeMeta(cursorKey, projectCursor)
    }

    /**
     * Compares the stored config with the one a run started with, so a clear, a new grant or a new
     * owner makes it false, as does passing expiresAt; optString gives an empty string for a
     * missing field.
     */
    private fun stillCurrent(active: JSONObject): Boolean {
        val current = config() ?: return false
        return listOf("companyId", "workerId", "installKeyId", "grantId").all { current.optString(it) == active.optString(it) } &&
            current.optLong("expiresAt") > System.currentTimeMillis()
    }

    /**
     * Copies eleven metadata fields (get throws if any is missing) and signs a JSON array made of
     * a fixed tag, the grant id and those fields in a fixed order, so the signature covers that
     * exact sequence.
     */
    private fun uploadRequest(config: JSONObject, metadata: JSONObject): JSONObject {
        val body = JSONObject()
        listOf("projectId", "source", "epoch", "packId", "objectSha256", "byteLength", "keyVersion",
            "fromSequence", "toSequence", "previousPackId", "baselineCompleteSequence").forEach { body.put(it, metadata.get(it)) }
        val message = JSONArray(listOf("attendance_recovery_upload_v1", config.getString("grantId"), body.get("projectId"),
            body.get("source"), body.get("epoch"), body.get("packId"), body.get("objectSha256"), body.get("byteLength"),
            body.get("keyVersion"), body.get("fromSequence"), body.get("toSequence"), body.get("previousPackId"),
            body.get("baselineCompleteSequence"))).toString()
        val signature = JSONObject(AttendanceOperationIntegrity.signRecoveryMessage(message))
        // A signature made with a key other than the configured install key is refused before
        // anything is sent.
        if (signature.getString("keyId") != config.getString("installKeyId")) throw IllegalStateException("recovery_install_key_changed")
        return JSONObject(mapOf("upload" to JSONObject(mapOf("grantId" to config.getString("grantId"), "metadata" to body, "signature" to signature.getString("signature")))))
    }

    /**
     * A receipt counts only while the grant is still current and its status is verified.
     */
    private fun acceptReceipt(config: JSONObject, metadata: JSONObject, payload: JSONObject) {
        if (!stillCurrent(config) || payload.optString("status") != "verified") throw IllegalStateException("recovery_receipt_invalid")
        // Values are compared as strings, so the number 5 and the string "5" count as equal.
        listOf("packId", "streamId", "objectSha256", "byteLength", "keyVersion", "fromSequence", "toSequence", "baselineCompleteSequence").forEach {
            if (metadata.get(it).toString() != payload.get(it).toString()) throw IllegalStateException("recovery_receipt_mismatch")
        }
        val verifiedAt = payload.getDouble("verifiedAt")
        // getLong must be positive as well, so a zero or negative timestamp is refused.
        require(verifiedAt.isFinite() && payload.getLong("verifiedAt") > 0L) { "recovery_receipt_invalid" }
        db.beginTransaction()
        try {
            // The update applies only to a pack still sealed with the same hash; in the same
            // transaction the pack is queued for recovery points, so both changes commit together
            // or not at all.
            db.execSQL("UPDATE attendance_recovery_packs_v1 SET state='verified',verified_at=?,last_upload_error=NULL WHERE pack_id=? AND state='sealed' AND object_sha256=?", arrayOf(payload.getLong("verifiedAt"), metadata.getString("packId"), metadata.getString("objectSha256")))
            AttendanceRecoveryPoints(context, transport).enqueueVerifiedPack(metadata.toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Picks this owner's sealed packs that are due by `now`, skipping packs whose draft is not
     * active, oldest due time first; the ceiling is clamped to 1..10.
     */
    private fun readyPackIds(config: JSONObject, ceiling: Int, now: Long): List<String> = db.rawQuery(
        "SELECT p.pack_id FROM attendance_recovery_packs_v1 AS p INDEXED BY idx_attendance_recovery_ready\n" +
            "      LEFT JOIN attendance_recovery_drafts_v1 AS d ON d.draft_id=p.draft_id\n" +
            "      WHERE p.company_id=? AND p.worker_id=? AND p.install_key_id=? AND p.state='sealed' AND p.next_upload_at<=?\n" +
            "        AND (p.draft_id IS NULL OR d.phase='active') ORDER BY p.next_upload_at,p.created_at,p.pack_id LIMIT ?",
        arrayOf(config.getString("companyId"), config.getString("workerId"), config.getString("installKeyId"), now.toString(), ceiling.coerceIn(1, 10).toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * runLock lives in the companion object, so only one run happens at a time across all
     * instances; it is separate from the spool lock.
     */
    fun runOnce(): String = synchronized(runLock) {
        val config = config() ?: return "{\"status\":\"disabled\",\"verified\":0}"
        if (!stillCurrent(config)) return "{\"status\":\"authorization_required\",\"verified\":0}"
        // `started` drives the time budgets: the pack loop stops after 120 s, and the later phases
        // start only while under 100 s.
        val started = System.currentTimeMillis()
        // Best-effort cleanup passes before uploading.
        try { AttendanceRecoveryDrafts(context).cleanupAbandoned("{\"limit\":10}") } catch (_: Exception) {}
        try { spool.cleanupVerifiedCopies() } catch (_: Exception) {}
        // A failure of native preparation marks the export partial but still lets the already
        // sealed packs upload.
        try { prepareNative(config) } catch (_: Exception) { writeMeta(NATIVE_EXPORT_STATUS, "partial") }
        var verified = 0
        var failed = 0
        var bytes = 0L
        // The ready list is read once, using the start time, so packs sealed or postponed during
        // the loop are not picked up.
        for (packId in readyPackIds(config, 10, started)) {
            if (!stillCurrent(config) || System.currentTimeMillis() - started >= 120_000L) break
            val metadata = spool.metadata(packId) ?: continue
            // At most 8 MiB (8,388,608 bytes) per run; the first pack that would pass the cap ends
            // the loop, and bytes count attempts, not only successes.
            if (bytes + metadata.getLong("byteLength") > 8L * 1024L * 1024L) break
            bytes += metadata.getLong("byteLength")
            val ok = try {
                sameOwner(config, metadata)
                val file = File(context.noBackupFilesDir, "attendance-recovery-v1/$packId.pack")
                // The file's size and hash are checked against its metadata before upload, so a
                // truncated or altered pack is never sent.
                require(file.isFile && file.length() == metadata.getLong("byteLength") && file.length() <= AttendanceRecoveryPack.MAX_PACK_BYTES) { "recovery_sealed_file_missing_or_corrupt" }
                val packBytes = file.readBytes()
                require(AttendanceRecoveryPack.hash(packBytes) == metadata.getString("objectSha256")) { "recovery_sealed_file_missing_or_corrupt" }
                val operation = uploadRequest(config, metadata).toString()
                var payload = JSONObject(transport.action(config.getString("backendUrl"), "attendanceRecoveryStorage:beginUpload", operation))
                // A verified begin reply means the server already holds the object, so the put and
                // finish steps are skipped.
                if (payload.optString("status") != "verified") {
                    if (!stillCurrent(config)) throw IllegalStateException("recovery_upload_grant_invalid")
                    require(payload.getString("status") == "upload_granted" && payload.getLong("expiresAt") > System.currentTimeMillis())
                    val url = payload.getString("uploadUrl")
                    requireUploadUrl(url)
                    val headers = payload.getJSONArray("requiredHeaders")
                    // The header list must match this set exactly; a repeated name leaves fewer
                    // than three map entries, so the maps differ and the reply is refused.
                    val expectedHeaders = mapOf("content-type" to "application/octet-stream", "content-length" to packBytes.size.toString(), "if-none-match" to "*")
                    val parsedHeaders = linkedMapOf<String, String>()
                    if (headers.length() != 3) throw IllegalStateException("recovery_upload_headers_invalid")
                    for (item in 0 until headers.length()) headers.getJSONObject(item).also { parsedHeaders[it.getString("name")] = it.getString("value") }
                    if (parsedHeaders != expectedHeaders) throw IllegalStateException("recovery_upload_headers_invalid")
                    // Because of if-none-match *, a 412 means the object already exists, which is
                    // treated like a success before finishUpload confirms.
                    require(transport.put(url, headers.toString(), packBytes) in listOf(200, 201, 204, 412)) { "recovery_upload_failed" }
                    if (!stillCurrent(config)) throw IllegalStateException("recovery_grant_expired")
                    // finishUpload resends the same signed operation, and its reply goes through
                    // the same receipt check as a verified begin reply.
                    payload = JSONObject(transport.action(config.getString("backendUrl"), "attendanceRecoveryStorage:finishUpload", operation))
                }
                acceptReceipt(config, metadata, payload)
                true
            } catch (_: Exception) { false }
            if (ok) verified++ else {
                failed++
                val attempts = metadata.optInt("upload_attempts", 0) + 1
                // Backoff doubles from 30 s: attempt 1 waits 30 s, attempt 7 waits 1,920 s, and
                // attempt 8 would be 3,840 s, so it is capped at one hour.
                val delay = minOf(60L * 60 * 1000, (30_000L shl minOf(attempts - 1, 7)))
                // The state='sealed' guard stops a failed attempt from changing a pack that was
                // verified in the meantime.
                db.execSQL("UPDATE attendance_recovery_packs_v1 SET next_upload_at=?,upload_attempts=?,last_upload_error='recovery_upload_pending' WHERE pack_id=? AND state='sealed'", arrayOf(System.currentTimeMillis() + delay, attempts, packId))
            }
        }
        writeMeta(RUN_META, JSONObject(mapOf("attempted" to verified + failed, "verified" to verified, "failed" to failed, "at" to System.currentTimeMillis())).toString())
        val points = AttendanceRecoveryPoints(context, transport)
        var pointRuns = 0
        // Recovery points get up to 10 passes while the grant stays current and less than 100 s
        // have passed; an exception or a status of idle, disabled, authorization_required or stale
        // ends the loop.
        while (pointRuns < 10 && stillCurrent(config) && System.currentTimeMillis() - started < 100_000L) {
            val pointStatus = try { JSONObject(points.runOnce()).optString("status") } catch (_: Exception) { break }
            if (pointStatus == "idle" || pointStatus in listOf("disabled", "authorization_required", "stale")) break
            pointRuns++
        }
        // Replacements run only after pack uploads and recovery points have had
        // their bounded first opportunity.
        if (stillCurrent(config) && System.currentTimeMillis() - started < 100_000L) try {
            AttendanceRecoveryReplacements(context, transport).runOnce()
        } catch (_: Exception) {}
        // Install points run after replacements.
        if (stillCurrent(config) && System.currentTimeMillis() - started < 100_000L) try {
            AttendanceRecoveryInstallPoints(context, transport).runOnce()
        } catch (_: Exception) {}
        // More work is reported when a sealed pack is still due, or when points used all 10 passes
        // and still have due work.
        val morePending = stillCurrent(config) &&
            (readyPackIds(config, 1, System.currentTimeMillis()).isNotEmpty() || (pointRuns == 10 && points.hasDueWork()))
        return JSONObject(mapOf("status" to if (failed > 0) "partial" else "pack_upload_checked", "verified" to verified,
            "failed" to failed, "attemptedBytes" to bytes, "moreReady" to morePending)).toString()
    }

    companion object {
        private const val CONFIG = "attendance_recovery_config_v1"
        private const val NATIVE_EPOCH = "attendance_recovery_native_epoch_v1"
        private const val NATIVE_PROJECT_CURSOR = "attendance_recovery_project_cursor_v1:"
        private const val NATIVE_EXPORT_STATUS = "attendance_recovery_native_export_status_v1"
        private const val NATIVE_REBASE_STATUS = "attendance_recovery_native_rebase_status_v1"
        private const val RUN_META = "attendance_recovery_upload_last_run_v1"
        private val runLock = Any()

        /**
         * Accepts only https URLs with no user info or fragment, on the default or 443 port, whose
         * host has one or two labels before the fixed storage domain in the pattern; a host with
         * three labels there fails.
         */
        fun requireUploadUrl(url: String) {
            require(url.length <= 8192) { "recovery_upload_url_invalid" }
            val uri = URI(url)
            require(uri.scheme == "https" && uri.userInfo == null && uri.fragment == null &&
                (uri.port == -1 || uri.port == 443) &&
                uri.host?.matches(Regex("[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)?\\.eu\\.r2\\.cloudflarestorage\\.com")) == true) {
                "recovery_upload_url_invalid"
            }
        }
    }
}
