/*
 * Creates four recovery tables and an index on attendance_sync_outbox, all with IF NOT EXISTS, so
 * create can run on every open without failing on objects that already exist.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

internal object AttendanceRecoveryNativeSchema {
    fun create(db: SQLiteDatabase) {
        // One row per company, worker and project; next_sequence starts at 0 and baseline_sequence
        // may be null.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS attendance_recovery_native_streams_v1 (
      company_id TEXT NOT NULL,worker_id TEXT NOT NULL,project_id TEXT NOT NULL,
      next_sequence INTEGER NOT NULL DEFAULT 0,baseline_sequence INTEGER,
      PRIMARY KEY(company_id,worker_id,project_id)
    )""",
        )
        // The primary key makes each sequence unique within a stream, and the CHECK rejects any
        // change_kind other than upsert or tombstone.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS attendance_recovery_native_changes_v1 (
      company_id TEXT NOT NULL,worker_id TEXT NOT NULL,project_id TEXT NOT NULL,
      sequence INTEGER NOT NULL,source_table TEXT NOT NULL,record_id TEXT NOT NULL,
      change_kind TEXT NOT NULL CHECK(change_kind IN ('upsert','tombstone')),record_json TEXT NOT NULL,
      PRIMARY KEY(company_id,worker_id,project_id,sequence)
    )""",
        )
        // Keyed by outbox_id alone, so each outbox row keeps a single stored digest and JSON.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS attendance_recovery_native_rows_v1 (
      outbox_id TEXT PRIMARY KEY NOT NULL,company_id TEXT NOT NULL,worker_id TEXT NOT NULL,project_id TEXT NOT NULL,
      last_digest TEXT NOT NULL,last_record_json TEXT NOT NULL
    )""",
        )
        // Keyed per company and worker, not per project; the integer flags default to 0.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS attendance_recovery_native_baselines_v1 (
      company_id TEXT NOT NULL,worker_id TEXT NOT NULL,after_key TEXT NOT NULL DEFAULT '',
      source_complete INTEGER NOT NULL DEFAULT 0,finalized_project TEXT NOT NULL DEFAULT '',
      complete INTEGER NOT NULL DEFAULT 0,invalid_rows INTEGER NOT NULL DEFAULT 0,
      PRIMARY KEY(company_id,worker_id)
    )""",
        )
        // attendance_sync_outbox is not created here, so it must already exist when create runs or
        // execSQL throws.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_native_recovery_source ON attendance_sync_outbox(company_id,worker_id,outbox_id)")
    }
}
