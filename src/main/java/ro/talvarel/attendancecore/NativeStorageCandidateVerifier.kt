package ro.talvarel.attendancecore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.Locale

/**
 * Fail-closed logical verifier for two SQLite snapshots.
 *
 * Compares PRAGMA values, schema objects and exact typed row streams, and requires integrity and
 * foreign key checks to pass on both sides; any mismatch or failure holds activation.
 */
internal object NativeStorageCandidateVerifier {
    /**
     * compare requires transactionActive to be true both before and after all of its queries on
     * this view.
     */
    interface Snapshot {
        val transactionActive: Boolean
        fun query(sql: String): Cursor
    }

    class PlatformSnapshot(private val database: SQLiteDatabase) : Snapshot {
        /**
         * Checks isOpen first, so a closed database reports false.
         */
        override val transactionActive get() = database.isOpen && database.inTransaction()

        override fun query(sql: String): Cursor = database.rawQuery(sql, emptyArray())
    }

    /**
     * Returned only when every check passes; rowsByTable keeps tables in sqlite_master order.
     */
    data class Report(
        val userVersion: Long,
        val applicationId: Long,
        val schemaObjects: Int,
        val rowsByTable: Map<String, Long>,
    )

    fun compare(source: Snapshot, candidate: Snapshot): Report {
        try {
            // Checked again at the end, so a transaction that ends during the run also holds.
            need(source.transactionActive && candidate.transactionActive, "native_storage_snapshot_required")
            val userVersion = sameIntegerPragma(source, candidate, "user_version")
            need(userVersion > 0L, "native_storage_source_schema_zero")
            val applicationId = sameIntegerPragma(source, candidate, "application_id")
            compareQuery(source, candidate, "PRAGMA encoding")
            compareQuery(source, candidate, "PRAGMA auto_vacuum")
            requireIntegrity(source)
            requireIntegrity(candidate)

            // exactProjection adds a typeof tag for each column and turns text into blobs, so
            // schema SQL is compared by type and by stored bytes.
            val schemaQuery = "SELECT ${exactProjection(listOf("type", "name", "tbl_name", "sql"))} " +
                "FROM sqlite_master ORDER BY type COLLATE BINARY, name COLLATE BINARY, tbl_name COLLATE BINARY"
            val schemaObjects = compareQuery(source, candidate, schemaQuery)
            need(schemaObjects <= MAX_SCHEMA_OBJECTS, "native_storage_schema_budget")
            // The source listing is read again here, and its size must equal the row count just
            // matched; if the listing changed between the two reads, verification holds.
            val sourceObjects = schemaObjects(source)
            need(sourceObjects.size.toLong() == schemaObjects, "native_storage_schema_changed")
            val rowsByTable = linkedMapOf<String, Long>()
            for (table in sourceObjects.filter { it.kind == "table" }) {
                requireOrdinaryTable(table)
                // Reading columns from the source alone is enough because the next line requires
                // the candidate's table_xinfo to match it exactly.
                val columns = columns(source, table.name)
                // `table_xinfo` also lists hidden columns, so the column layout is compared in full.
                compareQuery(source, candidate, "PRAGMA table_xinfo(${quote(table.name)})")
                val loweredColumns = columns.map { it.lowercase(Locale.US) }.toSet()
                // Pick a rowid alias that no user column shadows.
                val rowId = listOf("rowid", "_rowid_", "oid").firstOrNull { it !in loweredColumns }
                    ?: throw NativeStorageVerificationHold("native_storage_rowid_shadowed")
                // Columns a and b give SELECT "rowid" AS "r", then the t0/v0 and t1/v1 pairs,
                // ordered by rowid, so the two sides' rows pair up by rowid.
                val dataQuery = "SELECT ${quote(rowId)} AS ${quote("r")}, ${exactProjection(columns)} " +
                    "FROM ${quote(table.name)} ORDER BY ${quote(rowId)}"
                rowsByTable[table.name] = compareQuery(source, candidate, dataQuery)
            }
            need(source.transactionActive && candidate.transactionActive, "native_storage_snapshot_lost")
            return Report(userVersion, applicationId, sourceObjects.size, rowsByTable.toMap())
        } catch (verification: NativeStorageVerificationHold) {
            throw verification
        } catch (_: Exception) {
            // Any other failure while reading the snapshots holds activation as well.
            throw NativeStorageVerificationHold("native_storage_verification_unavailable")
        }
    }

    /**
     * Requires both sides to agree first, then reads the source value, which must be exactly one
     * integer row.
     */
    private fun sameIntegerPragma(source: Snapshot, candidate: Snapshot, name: String): Long {
        compareQuery(source, candidate, "PRAGMA $name")
        source.query("PRAGMA $name").use { cursor ->
            need(cursor.moveToFirst() && cursor.getType(0) == Cursor.FIELD_TYPE_INTEGER, "native_storage_pragma_invalid")
            val value = cursor.getLong(0)
            need(!cursor.moveToNext(), "native_storage_pragma_invalid")
            return value
        }
    }

    /**
     * integrity_check(1) reports at most one problem, so only a single "ok" row passes;
     * foreign_key_check returns one row per violation, so any row fails.
     */
    private fun requireIntegrity(snapshot: Snapshot) {
        snapshot.query("PRAGMA integrity_check(1)").use { cursor ->
            need(cursor.moveToFirst() && cursor.getString(0) == "ok" && !cursor.moveToNext(), "native_storage_integrity_failed")
        }
        snapshot.query("PRAGMA foreign_key_check").use { cursor ->
            need(!cursor.moveToFirst(), "native_storage_foreign_key_failed")
        }
    }

    private data class SchemaObject(val kind: String, val name: String, val sql: String?)

    /**
     * Selects type, name and sql with no typeof tags; it is called only after the tagged listing
     * has matched, and kinds outside the four listed or more than MAX_SCHEMA_OBJECTS entries hold.
     */
    private fun schemaObjects(snapshot: Snapshot): List<SchemaObject> {
        snapshot.query(
            "SELECT type,name,sql FROM sqlite_master ORDER BY type COLLATE BINARY,name COLLATE BINARY,tbl_name COLLATE BINARY",
        ).use { cursor ->
            val objects = mutableListOf<SchemaObject>()
            while (cursor.moveToNext()) {
                need(objects.size < MAX_SCHEMA_OBJECTS, "native_storage_schema_budget")
                val kind = cursor.getString(0)
                need(kind in setOf("table", "index", "trigger", "view"), "native_storage_schema_kind")
                objects += SchemaObject(kind, cursor.getString(1), if (cursor.isNull(2)) null else cursor.getString(2))
            }
            return objects
        }
    }

    private fun requireOrdinaryTable(table: SchemaObject) {
        val sql = table.sql ?: throw NativeStorageVerificationHold("native_storage_table_definition_missing")
        // Rejects virtual tables, generated columns and WITHOUT ROWID tables, because the data
        // query orders by rowid and reads plain columns; the regex matches these words anywhere in
        // the SQL, including names and defaults.
        need(!Regex("(?i)\\b(VIRTUAL|GENERATED)\\b|\\bWITHOUT\\s+ROWID\\b").containsMatchIn(sql), "native_storage_table_feature_unsupported")
        // The prefix test ignores case; sqlite_sequence is the only internal table allowed.
        need(!table.name.startsWith("sqlite_", true) || table.name == "sqlite_sequence", "native_storage_internal_table_unsupported")
    }

    private fun columns(snapshot: Snapshot, table: String): List<String> = snapshot.query("PRAGMA table_xinfo(${quote(table)})").use { cursor ->
        val names = mutableListOf<String>()
        // Without a hidden column in the result, the hidden-column check below could not run.
        val hiddenIndex = cursor.getColumnIndex("hidden")
        need(hiddenIndex >= 0, "native_storage_table_xinfo_required")
        while (cursor.moveToNext()) {
            need(names.size < MAX_COLUMNS, "native_storage_column_budget")
            // cid must run 0, 1, 2 and so on, so each name's list position equals its column id.
            need(cursor.getInt(0) == names.size, "native_storage_column_order")
            need(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) == 0, "native_storage_hidden_column_unsupported")
            names += cursor.getString(1)
        }
        need(names.isNotEmpty(), "native_storage_table_columns_missing")
        names
    }

    /**
     * Returns the number of rows both sides produced.
     */
    private fun compareQuery(source: Snapshot, candidate: Snapshot, sql: String): Long = source.query(sql).use { left ->
        candidate.query(sql).use { right ->
            need(left.columnNames.contentEquals(right.columnNames), "native_storage_columns_differ")
            var rows = 0L
            while (true) {
                val leftMoved = left.moveToNext()
                val rightMoved = right.moveToNext()
                // If one cursor runs out before the other, the row counts differ.
                need(leftMoved == rightMoved, "native_storage_rows_differ")
                if (!leftMoved) break
                for (index in 0 until left.columnCount) {
                    val type = left.getType(index)
                    need(type == right.getType(index), "native_storage_cell_type_differs")
                    // Unknown types compare as unequal; with raw bits, 0.0 and -0.0 differ and
                    // identical NaN bits match.
                    val equal = when (type) {
                        Cursor.FIELD_TYPE_NULL -> true
                        Cursor.FIELD_TYPE_INTEGER -> left.getLong(index) == right.getLong(index)
                        // Compare raw IEEE bit patterns rather than numeric equality.
                        Cursor.FIELD_TYPE_FLOAT -> left.getDouble(index).toRawBits() == right.getDouble(index).toRawBits()
                        Cursor.FIELD_TYPE_STRING -> left.getString(index) == right.getString(index)
                        Cursor.FIELD_TYPE_BLOB -> left.getBlob(index).contentEquals(right.getBlob(index))
                        else -> false
                    }
                    need(equal, "native_storage_cell_differs")
                }
                // An overflow throws ArithmeticException, which compare turns into
                // native_storage_verification_unavailable.
                rows = Math.addExact(rows, 1L)
            }
            rows
        }
    }

    /**
     * Column x at index 0 gives typeof("x") AS "t0",CASE WHEN typeof("x")='text' THEN CAST("x" AS
     * BLOB) ELSE "x" END AS "v0", so text is compared as its stored bytes and a value's type is
     * compared even when the value matches.
     */
    private fun exactProjection(columns: List<String>): String = columns.mapIndexed { index, column ->
        val quoted = quote(column)
        "typeof($quoted) AS ${quote("t$index")}," +
            "CASE WHEN typeof($quoted)='text' THEN CAST($quoted AS BLOB) ELSE $quoted END AS ${quote("v$index")}"
    }.joinToString(",")

    /**
     * Embedded quotes are doubled, so a"b becomes "a""b"; an empty name or one containing NUL
     * holds.
     */
    private fun quote(identifier: String): String {
        need(identifier.isNotEmpty() && '\u0000' !in identifier, "native_storage_identifier_invalid")
        return '"' + identifier.replace("\"", "\"\"") + '"'
    }

    private fun need(ok: Boolean, reason: String) {
        if (!ok) throw NativeStorageVerificationHold(reason)
    }

    private const val MAX_COLUMNS = 256
    private const val MAX_SCHEMA_OBJECTS = 512
}
