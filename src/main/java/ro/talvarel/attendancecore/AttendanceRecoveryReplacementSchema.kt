/*
 * Creates the table of recovery replacement jobs, each pairing an old and a new point and receipt,
 * along with an index for finding jobs that can still run.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

internal object AttendanceRecoveryReplacementSchema {
  const val MAX_JOBS = 1024

  fun create(db: SQLiteDatabase) {
    // IF NOT EXISTS lets this run on every open. Status may only be one of the five listed values
    // and starts as 'pending', while the counters default to 0.
    db.execSQL(
      """CREATE TABLE IF NOT EXISTS attendance_recovery_replacement_jobs_v1 (
      job_id TEXT PRIMARY KEY NOT NULL,company_id TEXT NOT NULL,worker_id TEXT NOT NULL,project_id TEXT NOT NULL,install_key_id TEXT NOT NULL,
      old_point_id TEXT NOT NULL,new_point_id TEXT NOT NULL,old_receipt_json TEXT NOT NULL,new_receipt_json TEXT NOT NULL,
      status TEXT NOT NULL DEFAULT 'pending' CHECK(status IN ('pending','comparing','partial','different','verified')),
      next_attempt_at INTEGER NOT NULL DEFAULT 0,revision INTEGER NOT NULL DEFAULT 0,attempts INTEGER NOT NULL DEFAULT 0,
      no_progress_attempts INTEGER NOT NULL DEFAULT 0,no_progress_since INTEGER,verified_pack_count INTEGER NOT NULL DEFAULT 0,
      replacement_id TEXT,dependency_hash TEXT,mismatch_count INTEGER NOT NULL DEFAULT 0,verified_at INTEGER,
      last_error TEXT,receipt_json TEXT,created_at INTEGER NOT NULL
    )""",
    )
    // This partial index covers only 'pending', 'comparing' and 'partial' rows. Scans within a
    // company, worker and install key can read due jobs in next_attempt_at order, with job_id
    // breaking ties.
    db.execSQL("""CREATE INDEX IF NOT EXISTS idx_attendance_recovery_replacement_ready
      ON attendance_recovery_replacement_jobs_v1(company_id,worker_id,install_key_id,next_attempt_at,job_id)
      WHERE status IN ('pending','comparing','partial')""")
  }
}
