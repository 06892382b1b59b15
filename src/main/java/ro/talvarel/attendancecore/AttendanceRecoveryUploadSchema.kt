/*
 * Adds upload-retry columns to the recovery packs table and an index for finding packs ready to
 * upload. Each column is added only when table_info does not already list it, so repeated runs are
 * harmless.
 */
package ro.talvarel.attendancecore

import android.database.sqlite.SQLiteDatabase

internal object AttendanceRecoveryUploadSchema {
  fun create(db: SQLiteDatabase) {
    val columns = db.rawQuery("PRAGMA table_info(attendance_recovery_packs_v1)", null).use { cursor ->
      generateSequence { if (cursor.moveToNext()) cursor.getString(1) else null }.toSet()
    }
    mapOf(
      "next_upload_at" to "INTEGER NOT NULL DEFAULT 0",
      "upload_attempts" to "INTEGER NOT NULL DEFAULT 0",
      "last_upload_error" to "TEXT",
    ).forEach { (name, definition) ->
      if (name !in columns) db.execSQL("ALTER TABLE attendance_recovery_packs_v1 ADD COLUMN $name $definition")
    }
    // next_upload_at sits after state, so scans filtered by company, worker and state can read
    // packs in due order.
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_attendance_recovery_ready ON attendance_recovery_packs_v1(company_id,worker_id,state,next_upload_at,created_at,pack_id)")
  }
}
