/*
 * Answers a paged inventory request for recovery streams. The request must have exactly five keys,
 * and its owner fields must match the stored recovery config, which must not have expired. The
 * requested project ids are then registered as known streams for that company and worker, and one
 * page of known ids after the cursor is returned with the database epoch. Everything runs under
 * the spool lock and inside one transaction, so registration and the page read commit together or
 * not at all. Callers page by passing nextAfterProjectId back as afterProjectId until it comes
 * back null.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class AttendanceRecoveryInventory(private val context: Context) {
    /**
     * Fetched from the helper on every access rather than held in a field.
     */
    private val db: SQLiteDatabase get() =
        AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase

    /**
     * Locks on AttendanceRecoverySpool.lock, so this cannot interleave with other work that takes
     * that lock.
     */
    fun exchange(input: String): String = synchronized(AttendanceRecoverySpool.lock) {
        // Length is checked before parsing, which bounds the cost of parsing untrusted input.
        if (input.length > 32_768) throw IllegalArgumentException("recovery_inventory_request")
        val request = JSONObject(input)
        // The key set must match exactly; a missing key or any extra key is rejected.
        if (request.keys().asSequence().toSet() != setOf(
                "companyId",
                "workerId",
                "installKeyId",
                "projectIds",
                "afterProjectId"
            )) {
            throw IllegalArgumentException("recovery_inventory_request")
        }
        for (key in listOf("companyId", "workerId", "installKeyId")) {
            // The is String test rejects numbers, booleans and JSON null, not only blank or
            // overlong strings.
            if (request[key] !is String || request.getString(key).isBlank() ||
                request.getString(key).length > 256
            ) throw IllegalArgumentException("recovery_owner_required")
        }
        val projects = request.getJSONArray("projectIds")
        // An empty array is allowed; it registers nothing and just reads a page.
        if (projects.length() > 50) throw IllegalArgumentException("recovery_inventory_limit")
        val normalized = ArrayList<String>()
        for (index in 0 until projects.length()) {
            if (projects[index] !is String || !PROJECT.matches(projects.getString(index)))
                throw IllegalArgumentException("recovery_inventory_project")
            normalized.add(projects.getString(index))
        }
        // Duplicate ids in one request are rejected rather than collapsed.
        if (normalized.toSet().size != normalized.size)
            throw IllegalArgumentException("recovery_inventory_project")
        if (request["afterProjectId"] !is String)
            throw IllegalArgumentException("recovery_inventory_cursor")
        val after = request.getString("afterProjectId")
        // An empty cursor means start from the beginning, since SQLite orders every non-empty id
        // after ''.
        if (after.isNotEmpty() && !PROJECT.matches(after))
            throw IllegalArgumentException("recovery_inventory_cursor")
        db.beginTransaction()
        try {
            val config = db.rawQuery(
                "SELECT meta_value FROM attendance_schema_meta WHERE meta_key='attendance_recovery_config_v1'",
                null
            ).use { row ->
                if (!row.moveToFirst()) throw IllegalStateException("recovery_not_configured")
                JSONObject(row.getString(0))
            }
            // expiresAt is compared with the current time in epoch milliseconds; a grant whose
            // expiry equals now already counts as expired.
            if (config.getLong("expiresAt") <= System.currentTimeMillis())
                throw IllegalStateException("recovery_grant_expired")
            listOf("companyId", "workerId", "installKeyId").forEach { key ->
                if (config.getString(key) != request.getString(key))
                    throw IllegalStateException("recovery_owner_mismatch")
            }
            val company = config.getString("companyId")
            val worker = config.getString("workerId")
            // INSERT OR IGNORE skips any row that conflicts with an existing constraint instead of
            // failing the transaction.
            for (project in normalized) {
                db.execSQL(
                    """INSERT OR IGNORE INTO attendance_recovery_native_streams_v1
                       (company_id,worker_id,project_id) VALUES(?,?,?)""",
                    arrayOf(company, worker, project),
                )
            }
            // One page of known projects after the cursor.
            val known = db.rawQuery(
                """SELECT project_id FROM attendance_recovery_native_streams_v1
                   WHERE company_id=? AND worker_id=? AND project_id>? ORDER BY project_id LIMIT 50""",
                arrayOf(company, worker, after),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val project = cursor.getString(0)
                        // Stored ids are checked against PROJECT again; a bad one throws, and the
                        // transaction rolls back this call's inserts.
                        if (!PROJECT.matches(project)) throw IllegalStateException("recovery_inventory_project")
                        add(project)
                    }
                }
            }
            val epoch = db.rawQuery(
                """SELECT meta_value FROM attendance_schema_meta
                   WHERE meta_key='attendance_recovery_native_epoch_v1'""",
                null,
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            val response = JSONObject(linkedMapOf<String, Any?>(
                "companyId" to company,
                "workerId" to worker,
                "installKeyId" to config.getString("installKeyId"),
                "databaseEpoch" to epoch,
                "afterProjectId" to after,
                "projectIds" to JSONArray(known),
                "nextAfterProjectId" to if (known.size == 50) known.last() else null,
            )).toString()
            // Marked successful only after the response is built, so any throw above rolls
            // everything back.
            db.setTransactionSuccessful()
            response
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        private val PROJECT = Regex("[A-Za-z0-9_-]{1,256}")
    }
}
