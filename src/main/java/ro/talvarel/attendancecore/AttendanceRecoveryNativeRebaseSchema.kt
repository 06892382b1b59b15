/*
 * Brings the drafts table and its indexes up to the layout that native rebase needs. It reads the
 * current column names, adds only the missing rebase columns and creates both indexes with IF NOT
 * EXISTS, so it can run again on the same database. Both tables must already exist.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

internal object AttendanceRecoveryNativeRebaseSchema {
    fun create(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(attendance_recovery_drafts_v1)", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) }
        }
        // Add any rebase columns missing from older schemas.
        mapOf(
            "native_cut_sequence" to "INTEGER",
            "native_after_key" to "TEXT NOT NULL DEFAULT ''",
            "native_wire_sequence" to "INTEGER NOT NULL DEFAULT 0",
            "native_last_pack_id" to "TEXT",
            "native_frozen" to "INTEGER NOT NULL DEFAULT 0",
            "native_page_limit" to "INTEGER NOT NULL DEFAULT 0",
            "native_next_attempt_at" to "INTEGER NOT NULL DEFAULT 0",
            "native_attempts" to "INTEGER NOT NULL DEFAULT 0",
        ).forEach { (name, type) ->
            if (name !in columns)
                // SQLite allows ADD COLUMN with NOT NULL only when a non-null default is given, so
                // those columns carry defaults that existing rows take.
                db.execSQL("ALTER TABLE attendance_recovery_drafts_v1 ADD COLUMN $name $type")
        }
        db.execSQL(
            """CREATE INDEX IF NOT EXISTS idx_attendance_native_rebase_source
               ON attendance_recovery_native_rows_v1(company_id,worker_id,project_id,outbox_id)""",
        )
        // Partial index: SQLite uses it only for queries whose WHERE implies source='native', one
        // of the three phases and a non-null native_cut_sequence.
        db.execSQL(
            """CREATE INDEX IF NOT EXISTS idx_attendance_native_rebase_ready
               ON attendance_recovery_drafts_v1(company_id,worker_id,install_key_id,native_next_attempt_at,draft_id)
               WHERE source='native' AND phase IN ('capturing','checking','promised') AND native_cut_sequence IS NOT NULL""",
        )
    }
}
