/*
 * Creates the per-install recovery checkpoint job table, keyed by company, worker, project and
 * install key, along with two lookup indexes. Every statement uses IF NOT EXISTS, so calling this
 * method again leaves existing data alone.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

/**
 * Local recovery checkpoint jobs table and its indexes.
 */
object AttendanceRecoveryPointSchema {
    fun create(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS attendance_recovery_point_jobs_v1 (
      company_id TEXT NOT NULL, worker_id TEXT NOT NULL, project_id TEXT NOT NULL, install_key_id TEXT NOT NULL,
      next_check_at INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 0,
      status TEXT NOT NULL DEFAULT 'awaiting_sources', native_head TEXT, offline_head TEXT,
      point_id TEXT, dependency_hash TEXT, verified_pack_count INTEGER NOT NULL DEFAULT 0, verified_at INTEGER,
      last_error TEXT, last_pack_id TEXT, last_check_at INTEGER, complete_receipt_json TEXT,
      no_progress_attempts INTEGER NOT NULL DEFAULT 0, no_progress_since INTEGER,
      PRIMARY KEY(company_id,worker_id,project_id,install_key_id)
    )""")
        // With company, worker and install key fixed, this index can range-scan next_check_at
        // across projects.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_point_ready ON attendance_recovery_point_jobs_v1(company_id,worker_id,install_key_id,next_check_at,project_id)")
        // This index is built on attendance_recovery_packs_v1, which this method does not create,
        // so that table must already exist or execSQL throws.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_point_head ON attendance_recovery_packs_v1(company_id,worker_id,install_key_id,project_id,source,state,epoch,to_sequence)")
    }
}
