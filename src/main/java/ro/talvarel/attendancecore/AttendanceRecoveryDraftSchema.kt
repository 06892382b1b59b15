/*
 * Brings the recovery storage schema up to date: it adds draft-tracking columns missing from the
 * pack table, creates the draft table, then builds indexes on both tables. A second run changes
 * nothing, because of the column check and the IF NOT EXISTS clauses.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

internal object AttendanceRecoveryDraftSchema {
    fun create(db: SQLiteDatabase) {
        val columns = db.rawQuery("PRAGMA table_info(attendance_recovery_packs_v1)", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) }
        }
        // SQLite needs a non-null default to add a NOT NULL column, so existing pack rows get 0;
        // draft_id stays nullable for packs with no draft.
        mapOf(
            "draft_id" to "TEXT",
            "baseline_barrier" to "INTEGER NOT NULL DEFAULT 0",
            "next_gc_at" to "INTEGER NOT NULL DEFAULT 0",
            "gc_attempts" to "INTEGER NOT NULL DEFAULT 0",
        ).forEach { (name, type) ->
            if (name !in columns) db.execSQL("ALTER TABLE attendance_recovery_packs_v1 ADD COLUMN $name $type")
        }
        // A CHECK limits phase to five values, and UNIQUE on stream_id lets each stream own at
        // most one draft.
        db.execSQL("""CREATE TABLE IF NOT EXISTS attendance_recovery_drafts_v1 (
      draft_id TEXT PRIMARY KEY NOT NULL,stream_id TEXT NOT NULL UNIQUE,
      company_id TEXT NOT NULL,worker_id TEXT NOT NULL,project_id TEXT NOT NULL,install_key_id TEXT NOT NULL,
      source TEXT NOT NULL,epoch TEXT NOT NULL,key_version TEXT NOT NULL,key_fingerprint TEXT NOT NULL,
      phase TEXT NOT NULL CHECK(phase IN ('capturing','checking','promised','active','abandoned')),
      created_at INTEGER NOT NULL,last_pack_id TEXT,last_sequence INTEGER,checked_through INTEGER NOT NULL DEFAULT 0,
      activation_id TEXT
    )""".trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_draft_owner ON attendance_recovery_drafts_v1(company_id,worker_id,install_key_id,project_id,source,phase)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_draft_gc ON attendance_recovery_drafts_v1(phase,created_at,draft_id)")
        // These pack indexes must run after the ALTER steps above, since they use draft_id and
        // next_gc_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_draft_sequence ON attendance_recovery_packs_v1(draft_id,from_sequence)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_draft_pack_gc ON attendance_recovery_packs_v1(draft_id,next_gc_at,from_sequence)")
    }
}
