/*
 * Pages through unsynced rows of two SQLite proof queues for the current company and worker, then
 * marks acknowledged rows as synced. read filters rows by scope, row owner and, for decision
 * evidence, retention visibility, ordered by created_at then row id. When resumeScan is set, read
 * starts from a position stored in attendance_schema_meta and returns a scanCheckpoint. The caller
 * then passes that checkpoint to ack, which updates rows and advances the stored position by one
 * revision in a single transaction. Repeating the same ack replays the recorded result. Both
 * methods re-read the scope at the end and throw if it changed meanwhile.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import java.util.Locale

internal object AttendanceOwnedProofQueues {
    /**
     * Each queue maps to a wire name, a table and its id column; metaKey is the schema-meta key
     * under which that queue's scan position is stored.
     */
    enum class Kind(val wire: String, val table: String, val id: String) {
        DIAGNOSTICS("diagnostics", "attendance_diagnostics_log", "diagnostic_id"),
        DECISION_EVIDENCE("decision_evidence", "attendance_decision_evidence", "evidence_id");
        val metaKey get() = "runtime_${wire}_owned_scan_v1"
    }
    data class Owner(val companyId: String, val workerId: String)

    private fun integer(value: Any?, minimum: Long = 0): Long? {
        val number = value as? Number ?: return null
        val longValue = number.toLong()
        if (longValue < minimum || longValue > 9007199254740991L ||
            number.toDouble() != longValue.toDouble()
        ) return null
        return longValue
    }

    /**
     * Accepts only non-blank strings of at most 256 characters with no leading or trailing
     * whitespace, so " a" is rejected.
     */
    private fun text(value: Any?): String? = (value as? String)?.takeIf {
        it.isNotBlank() && it == it.trim() && it.length <= 256
    }

    /**
     * Normalizes a scope to exactly four keys, so later equality checks ignore extra keys and
     * numeric types (Int 3 and Long 3 both become Long 3). workerContextEpoch must be at least 1.
     * sessionGeneration may be absent, but if present it must be a non-negative integer.
     */
    private fun scope(value: Any?): Map<String, Any?> {
        val map = value as? Map<String, Any?>
        val company = text(map?.get("companyId"))
        val worker = text(map?.get("workerId"))
        val epoch = integer(map?.get("workerContextEpoch"), 1)
        val session = integer(map?.get("sessionGeneration"))
        if (company == null || worker == null || epoch == null ||
            (map?.get("sessionGeneration") != null && session == null)
        ) throw IllegalArgumentException("native_owned_queue_scope_invalid")
        return mapOf(
            "companyId" to company,
            "workerId" to worker,
            "workerContextEpoch" to epoch,
            "sessionGeneration" to session,
        )
    }

    /**
     * A null cursor stays null and means the start of the queue. Otherwise createdAt must be an
     * integer (negatives allowed) and rowId valid text, or it throws.
     */
    private fun cursor(value: Any?): Map<String, Any?>? {
        if (value == null) return null
        val map = value as? Map<String, Any?>
        val createdAt = integer(map?.get("createdAt"), -9007199254740991L)
        val rowId = text(map?.get("rowId"))
        if (createdAt == null || rowId == null) {
            throw IllegalArgumentException("native_owned_queue_cursor_invalid")
        }
        return mapOf("createdAt" to createdAt, "rowId" to rowId)
    }

    /**
     * Rows with no capture_owner_version column, or a null value there, are resolved by
     * legacyOwner. Version 1 stored as an integer reads company_id and worker_id. Any other
     * version or type yields null, which callers treat as not owned.
     */
    fun owner(c: Cursor, legacyOwner: (Cursor) -> Owner?): Owner? {
        val versionIndex = c.getColumnIndex("capture_owner_version")
        if (versionIndex < 0 || c.isNull(versionIndex)) return legacyOwner(c)
        if (c.getType(versionIndex) != Cursor.FIELD_TYPE_INTEGER || c.getLong(versionIndex) != 1L) {
            return null
        }
        val companyIndex = c.getColumnIndex("company_id")
        val workerIndex = c.getColumnIndex("worker_id")
        if (companyIndex < 0 || workerIndex < 0 || c.isNull(companyIndex) || c.isNull(workerIndex)) {
            return null
        }
        val company = text(c.getString(companyIndex)) ?: return null
        val worker = text(c.getString(workerIndex)) ?: return null
        return Owner(company, worker)
    }

    /**
     * Returns the stored revision and cursor for this queue, plus the last completion hash and ack
     * counts. These are kept only when the stored JSON (at most 8192 characters) is version 1, has
     * a matching queueKind, a revision below 2^53-1, and a scope equal to expectedScope.
     */
    private fun position(
        db: SQLiteDatabase,
        kind: Kind,
        expectedScope: Map<String, Any?>,
    ): Map<String, Any?> {
        val text = db.query(
            "attendance_schema_meta", arrayOf("meta_value"), "meta_key=?", arrayOf(kind.metaKey),
            null, null, null, "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // Any malformed or foreign-scope checkpoint falls back to the start of the queue.
        val stored = runCatching {
            val parsed = ActivityRecognitionJson.parseJson(text?.takeIf { it.length <= 8192 })
                as? Map<String, Any?>
            if (parsed == null) {
                null
            } else {
                val revision = integer(parsed["revision"])
                val version = integer(parsed["version"])
                // require and scope throw inside runCatching, so a bad stored record becomes the
                // fallback position rather than an error.
                require(
                    version == 1L && parsed["queueKind"] == kind.wire &&
                        revision != null && revision < 9007199254740991L,
                )
                if (scope(parsed["scope"]) == expectedScope) {
                    val lastAcked = integer(parsed["lastAcked"])
                    val lastRequested = integer(parsed["lastRequested"])
                    // lastAcked and lastRequested are kept only together and only when acked ≤
                    // requested ≤ 500; otherwise both become null, which blocks a replay in ack.
                    val validLast = lastAcked != null && lastRequested != null &&
                        lastAcked <= lastRequested && lastRequested <= 500
                    mapOf(
                        "revision" to revision,
                        "cursor" to cursor(parsed["cursor"]),
                        "lastCompletionHash" to
                            (parsed["lastCompletionHash"] as? String)
                                ?.takeIf { it.matches(Regex("sha256:[0-9a-f]{64}")) },
                        "lastAcked" to if (validLast) lastAcked else null,
                        "lastRequested" to if (validLast) lastRequested else null,
                    )
                } else {
                    null
                }
            }
        }.getOrNull()
        // The fallback is revision 0 with a null cursor, so the scan restarts at the head and ack
        // expects a checkpoint carrying revision 0.
        return stored ?: mapOf("revision" to 0L, "cursor" to null)
    }

    /**
     * Returns one page of owned, unsynced rows along with nextCursor and hasMore. With resumeScan
     * it also returns the checkpoint ack needs.
     */
    fun read(
        db: SQLiteDatabase,
        kind: Kind,
        limit: Int,
        input: Map<String, Any?>,
        currentScope: () -> Map<String, Any?>,
        legacyOwner: (Cursor) -> Owner?,
        mapRow: (Cursor) -> Map<String, Any?>,
        clock: AttendanceRawRetention.Clock?,
    ): Map<String, Any?> {
        val expectedScope = scope(currentScope())
        val resume = input["resumeScan"]
        // resumeScan must be a Boolean or absent. When resuming, an explicit after is rejected
        // because the cursor comes from the stored position instead.
        if (resume != null && resume !is Boolean) {
            throw IllegalArgumentException("native_owned_queue_checkpoint_invalid")
        }
        val resumeScan = resume == true
        if (resumeScan && input["after"] != null) {
            throw IllegalArgumentException("native_owned_queue_checkpoint_invalid")
        }
        val previousPosition = if (resumeScan) position(db, kind, expectedScope) else null
        val after = if (resumeScan) previousPosition!!["cursor"] else input["after"]
        val afterCursor = cursor(after)
        // Clamps the page size, so 0 becomes 1 and 1000 becomes 500.
        val boundedLimit = limit.coerceIn(1, 500)
        val companyId = expectedScope["companyId"] as String
        val workerId = expectedScope["workerId"] as String
        val where = mutableListOf(
            if (kind == Kind.DIAGNOSTICS) "(company_id=? OR company_id IS NULL)" else "company_id=?",
            "synced_to_server=0",
        )
        val args = mutableListOf(companyId)
        if (kind == Kind.DECISION_EVIDENCE) {
            // Decision evidence requires a clock; evidence rows must also be retention-visible and
            // be committed, mocked, or carry a non-empty fallback chain.
            val visible = AttendanceRawRetention.visibleSql(clock!!)
            where += visible.text
            args += visible.args
            where += "(committed_at IS NOT NULL OR is_mocked=1 OR " +
                "(fallback_chain_json IS NOT NULL AND fallback_chain_json!='[]'))"
        }
        if (afterCursor != null) {
            where += "(created_at>? OR (created_at=? AND ${kind.id}>?))"
            args += afterCursor["createdAt"].toString()
            args += afterCursor["createdAt"].toString()
            args += afterCursor["rowId"] as String
        }
        var scanned = 0
        var lastCursor: Map<String, Any?>? = null
        val items = db.query(
            kind.table, null, where.joinToString(" AND "), args.toTypedArray(), null, null,
            "created_at ASC, ${kind.id} ASC", boundedLimit.toString(),
        ).use { cursor ->
            buildList {
                // Every fetched row counts toward scanned and moves lastCursor, even rows filtered
                // out below. This way the next page skips rows already judged ineligible.
                while (cursor.moveToNext()) {
                    scanned++
                    val createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                    lastCursor = mapOf(
                        "createdAt" to createdAt,
                        "rowId" to cursor.getString(cursor.getColumnIndexOrThrow(kind.id)),
                    )
                    if (createdAt <= 0) continue
                    val rowOwner = owner(cursor, legacyOwner)
                    if (rowOwner == null || rowOwner.companyId != companyId ||
                        rowOwner.workerId != workerId
                    ) continue
                    if (kind == Kind.DECISION_EVIDENCE &&
                        !AttendanceRawRetention.readable(AttendanceRawRetention.read(cursor), clock!!)
                    ) continue
                    // The owner fields are appended after mapRow's output, so they replace any
                    // same-named keys from mapRow.
                    add(
                        mapRow(cursor) + mapOf(
                            "captureOwnerVersion" to 1,
                            "companyId" to rowOwner.companyId,
                            "workerId" to rowOwner.workerId,
                        ),
                    )
                }
            }
        }
        // A scope change during the query aborts the read instead of returning rows fetched under
        // the old scope.
        if (scope(currentScope()) != expectedScope) {
            throw IllegalStateException("native_owned_queue_scope_changed")
        }
        // hasMore is true whenever the page is full. For example, with limit 50 and exactly 50
        // rows left, it is true, and the next call returns zero rows with hasMore false.
        val hasMore = scanned == boundedLimit
        return mapOf(
            "version" to 1,
            "queueKind" to kind.wire,
            "rows" to items,
            "scannedCount" to scanned,
            "nextCursor" to lastCursor,
            "hasMore" to hasMore,
        ) + if (!resumeScan) emptyMap() else mapOf(
            "scanCheckpoint" to mapOf(
                "version" to 1,
                "queueKind" to kind.wire,
                "scope" to expectedScope,
                "revision" to previousPosition!!["revision"],
                "beforeCursor" to afterCursor,
                "afterCursor" to if (hasMore) lastCursor else null,
            ),
        )
    }

    /**
     * Marks the given ids as synced if they are unsynced and owned by the current scope. With a
     * checkpoint, it also advances the stored scan position atomically.
     */
    fun ack(
        db: SQLiteDatabase,
        kind: Kind,
        ids: List<String>,
        input: Map<String, Any?>,
        currentScope: () -> Map<String, Any?>,
        legacyOwner: (Cursor) -> Owner?,
        canonicalize: (Any?) -> String,
    ): Map<String, Any?> {
        // Allows at most 500 ids, each valid text. Duplicates are dropped, so the requested count
        // reflects distinct ids.
        require(ids.size <= 500 && ids.all { text(it) != null }) {
            "native_owned_queue_completion_ids_invalid"
        }
        val requested = ids.distinct()
        // Any throw below skips setTransactionSuccessful, so endTransaction rolls back the row
        // updates and the position write together.
        db.beginTransaction()
        try {
            val expectedScope = scope(currentScope())
            val companyId = expectedScope["companyId"] as String
            val workerId = expectedScope["workerId"] as String
            val checkpoint = input["scanCheckpoint"] as? Map<String, Any?>
            // A scanCheckpoint that is not a map, or resumeScan without a checkpoint, is rejected.
            if (input["scanCheckpoint"] != null && checkpoint == null ||
                input["resumeScan"] == true && checkpoint == null
            ) throw IllegalArgumentException("native_owned_queue_checkpoint_invalid")
            var completionHash: String? = null
            var writtenRevision: Any? = null
            var writtenCursor: Map<String, Any?>? = null
            if (checkpoint != null) {
                val checkpointVersion = integer(checkpoint["version"])
                require(
                    checkpointVersion == 1L && checkpoint["queueKind"] == kind.wire,
                ) { "native_owned_queue_checkpoint_invalid" }
                check(scope(checkpoint["scope"]) == expectedScope) {
                    "native_owned_queue_scope_changed"
                }
                val revision = integer(checkpoint["revision"])
                // This bound is one below the bound in position, so the written revision + 1 still
                // passes position's check on the next read.
                require(revision != null && revision < 9007199254740990L) {
                    "native_owned_queue_checkpoint_invalid"
                }
                val before = cursor(checkpoint["beforeCursor"])
                val after = cursor(checkpoint["afterCursor"])
                // When both cursors are present, after must lie strictly beyond before in
                // (createdAt, rowId) order.
                require(after == null || before == null ||
                    after["createdAt"] as Long > before["createdAt"] as Long ||
                    after["createdAt"] == before["createdAt"] &&
                    after["rowId"] as String > before["rowId"] as String
                ) { "native_owned_queue_checkpoint_invalid" }
                // The hash binds the checkpoint to the sorted distinct ids, so the same ids in any
                // order or with repeats yield the same hash.
                val completionFields = mapOf(
                    "version" to 1,
                    "queueKind" to kind.wire,
                    "scope" to expectedScope,
                    "revision" to revision,
                    "beforeCursor" to before,
                    "afterCursor" to after,
                    "ids" to requested.sorted(),
                )
                // Produces 64 lower-case hex characters, matching the format position accepts for
                // lastCompletionHash.
                completionHash = "sha256:" + MessageDigest.getInstance("SHA-256")
                    .digest(
                        ("native-owned-proof-queue-completion-v1|" +
                            canonicalize(completionFields)).toByteArray(Charsets.UTF_8),
                    ).joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 255) }
                val current = position(db, kind, expectedScope)
                val currentRevision = integer(current["revision"])
                // The stored position already reflects this checkpoint: replay the recorded result.
                if (currentRevision == revision + 1 && current["cursor"] == after) {
                    val alreadyDurable = current["lastCompletionHash"] == completionHash &&
                        current["lastAcked"] != null &&
                        integer(current["lastRequested"]) == requested.size.toLong()
                    if (!alreadyDurable) throw IllegalStateException("native_owned_queue_scan_completion_changed")
                    check(scope(currentScope()) == expectedScope) {
                        "native_owned_queue_scope_changed"
                    }
                    db.setTransactionSuccessful()
                    return mapOf(
                        "acked" to current["lastAcked"],
                        "requested" to current["lastRequested"],
                        "scanCommitted" to true,
                        "scanReplay" to true,
                    )
                }
                // Otherwise the stored position must equal the checkpoint's starting point
                // exactly, which fails if another ack already advanced it.
                if (currentRevision != revision || current["cursor"] != before) {
                    throw IllegalStateException("native_owned_queue_scan_checkpoint_changed")
                }
                writtenRevision = revision + 1
                writtenCursor = after
            }
            // Re-checks each id for being unsynced, having created_at > 0, and matching the owner.
            // Ids not found or not owned are skipped silently rather than rejected.
            val eligible = if (requested.isEmpty()) emptyList() else db.query(
                kind.table, null,
                "${kind.id} IN (${requested.joinToString(",") { "?" }}) " +
                    "AND synced_to_server=0",
                requested.toTypedArray(), null, null, null, "500",
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        if (cursor.getLong(cursor.getColumnIndexOrThrow("created_at")) <= 0) continue
                        val rowOwner = owner(cursor, legacyOwner) ?: continue
                        if (rowOwner.companyId != companyId || rowOwner.workerId != workerId) continue
                        add(cursor.getString(cursor.getColumnIndexOrThrow(kind.id)))
                    }
                }
            }
            // The update repeats synced_to_server=0, and acked counts only the rows this call
            // actually changed.
            val acked = if (eligible.isEmpty()) 0 else db.update(
                kind.table,
                ContentValues().apply {
                    put("synced_to_server", 1)
                    put("synced_to_server_at", System.currentTimeMillis())
                },
                "${kind.id} IN (${eligible.joinToString(",") { "?" }}) " +
                    "AND synced_to_server=0",
                eligible.toTypedArray(),
            )
            // The position replaces any earlier record for this queue. An insert result of -1
            // throws, which rolls back the row updates too.
            if (checkpoint != null) {
                check(
                    db.insertWithOnConflict(
                        "attendance_schema_meta", null,
                        ContentValues().apply {
                            put("meta_key", kind.metaKey)
                            put(
                                "meta_value",
                                ActivityRecognitionJson.mapToJson(
                                    mapOf(
                                        "version" to 1,
                                        "queueKind" to kind.wire,
                                        "scope" to expectedScope,
                                        "revision" to writtenRevision,
                                        "cursor" to writtenCursor,
                                        "lastCompletionHash" to completionHash,
                                        "lastAcked" to acked,
                                        "lastRequested" to requested.size,
                                    ),
                                ).toString(),
                            )
                            put("updated_at", System.currentTimeMillis())
                        },
                        SQLiteDatabase.CONFLICT_REPLACE,
                    ) != -1L,
                ) { "native_owned_queue_checkpoint_write_failed" }
            }
            // The scope is checked a final time before commit, so a change during the ack discards
            // all its writes.
            check(scope(currentScope()) == expectedScope) { "native_owned_queue_scope_changed" }
            db.setTransactionSuccessful()
            return mapOf("acked" to acked, "requested" to requested.size) +
                if (checkpoint == null) emptyMap() else mapOf("scanCommitted" to true, "scanReplay" to false)
        } finally { db.endTransaction() }
    }
}
