package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

internal object AttendanceRecoverySchema {
  fun enableLocalRelease(db: SQLiteDatabase) {
    val columns = db.rawQuery("PRAGMA table_info(attendance_recovery_packs_v1)", null).use {
      // Column 1 of table_info is the column name. The sequence ends when the cursor runs out.
      generateSequence { if (it.moveToNext()) it.getString(1) else null }.toSet()
    }
    // SQLite has no ADD COLUMN IF NOT EXISTS, so the name check keeps reruns from failing.
    if ("local_released_at" !in columns) db.execSQL("ALTER TABLE attendance_recovery_packs_v1 ADD COLUMN local_released_at INTEGER")
    val replacementColumns = db.rawQuery("PRAGMA table_info(attendance_recovery_replacement_jobs_v1)", null).use {
      generateSequence { if (it.moveToNext()) it.getString(1) else null }.toSet()
    }
    if ("local_gc_next_at" !in replacementColumns) {
      // SQLite needs a non-null default to add a NOT NULL column, so existing rows get 0.
      db.execSQL("ALTER TABLE attendance_recovery_replacement_jobs_v1 ADD COLUMN local_gc_next_at INTEGER NOT NULL DEFAULT 0")
    }
    // Only verified packs with no local_released_at are indexed, so setting local_released_at
    // drops a pack from this scan.
    db.execSQL("""CREATE INDEX IF NOT EXISTS idx_attendance_recovery_local_gc ON attendance_recovery_packs_v1(stream_id,next_gc_at,from_sequence)
      WHERE state='verified' AND local_released_at IS NULL""")
    // Only verified replacement jobs are indexed, ordered by local_gc_next_at within company,
    // worker and install key.
    db.execSQL("""CREATE INDEX IF NOT EXISTS idx_attendance_recovery_replacement_local_gc
      ON attendance_recovery_replacement_jobs_v1(company_id,worker_id,install_key_id,local_gc_next_at,job_id) WHERE status='verified'""")
  }

  fun create(db: SQLiteDatabase) {
    db.execSQL(
      """CREATE TABLE IF NOT EXISTS attendance_recovery_packs_v1 (
      pack_id TEXT PRIMARY KEY NOT NULL, stream_id TEXT NOT NULL,
      company_id TEXT NOT NULL, worker_id TEXT NOT NULL, project_id TEXT NOT NULL,
      install_key_id TEXT NOT NULL, source TEXT NOT NULL, epoch TEXT NOT NULL,
      from_sequence INTEGER NOT NULL, to_sequence INTEGER NOT NULL,
      baseline_sequence INTEGER, previous_pack_id TEXT, content_sha256 TEXT NOT NULL,
      key_version TEXT NOT NULL, key_fingerprint TEXT NOT NULL,
      object_sha256 TEXT, byte_length INTEGER NOT NULL DEFAULT 1048576,
      state TEXT NOT NULL CHECK(state IN ('preparing','sealed','verified','gc_pending')),
      verified_at INTEGER, created_at INTEGER NOT NULL,
      UNIQUE(stream_id,from_sequence)
    )""",
    )
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_upload ON attendance_recovery_packs_v1(company_id,worker_id,state,created_at,pack_id)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_stream ON attendance_recovery_packs_v1(stream_id,to_sequence)")
    // The CHECK on singleton allows only the row with key 1, and reserved_bytes can never go
    // negative.
    db.execSQL(
      """CREATE TABLE IF NOT EXISTS attendance_recovery_spool_usage_v1 (
      singleton INTEGER PRIMARY KEY CHECK(singleton=1), reserved_bytes INTEGER NOT NULL CHECK(reserved_bytes>=0)
    )""",
    )
    // INSERT OR IGNORE seeds the counter once and leaves an existing count untouched on later
    // runs.
    db.execSQL("INSERT OR IGNORE INTO attendance_recovery_spool_usage_v1(singleton,reserved_bytes) VALUES(1,0)")
  }
}
