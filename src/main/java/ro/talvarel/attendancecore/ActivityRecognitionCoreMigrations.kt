/*
 * Creates and upgrades the SQLite schema for activity-recognition storage: five single-row
 * snapshot tables, a sync outbox, a diagnostics log, calibration labels and a key/value meta
 * table. migrate first runs createLatestSchema so every table exists, then steps one version at a
 * time (1→2, 2→3, 3→4) and records progress and failures in the meta table. Any other starting
 * version, and every downgrade, falls back to dropping and recreating all tables. That reset
 * refuses to run, and throws, while the outbox holds rows in the pending, retrying or failed
 * state. Once the outbox has a company_id column, a trigger rejects inserts whose company_id is
 * null or blank.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import org.json.JSONObject
import java.util.UUID

internal object ActivityRecognitionCoreMigrations {
  /**
   * Stored as schema_version by createLatestSchema; migrate later overwrites that value with its
   * own newVersion.
   */
  const val LATEST_VERSION = 4

  private const val SCHEMA_META_TABLE = "activity_recognition_schema_meta"

  /**
   * Every statement uses IF NOT EXISTS and every seed row uses CONFLICT_IGNORE, so this can run
   * over an existing database without replacing tables or rows that are already there.
   */
  fun createLatestSchema(db: SQLiteDatabase) {
    // The CHECK on snapshot_id = 1 limits each snapshot table to at most one row, so readers and
    // writers always address row 1.
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_config_snapshot (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        config_json TEXT NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_session_snapshot (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        session_json TEXT,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_live_state (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        state_json TEXT NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_segment_state (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        segment_json TEXT,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_provider_state (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        state_json TEXT NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_sync_outbox (
        outbox_id TEXT PRIMARY KEY NOT NULL,
        company_id TEXT,
        payload_kind TEXT NOT NULL,
        payload_json TEXT NOT NULL,
        state TEXT NOT NULL,
        error_code TEXT,
        error_message TEXT,
        retry_count INTEGER NOT NULL DEFAULT 0,
        next_retry_at INTEGER,
        created_at INTEGER NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_diagnostics_log (
        diagnostic_id TEXT PRIMARY KEY NOT NULL,
        code TEXT NOT NULL,
        message TEXT NOT NULL,
        payload_json TEXT,
        created_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS activity_recognition_calibration_labels (
        label_id TEXT PRIMARY KEY NOT NULL,
        label_json TEXT NOT NULL,
        created_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS $SCHEMA_META_TABLE (
        meta_key TEXT PRIMARY KEY NOT NULL,
        meta_value TEXT,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    // Runs after the outbox CREATE so the table is sure to exist; the 3→4 migration step calls the
    // same helper on an upgraded outbox.
    AttendanceRawRetention.addColumns(db, "activity_recognition_sync_outbox")
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_activity_recognition_outbox_kind_state ON activity_recognition_sync_outbox(payload_kind, state, created_at ASC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_activity_recognition_diag_created_at ON activity_recognition_diagnostics_log(created_at DESC);",
    )
    // On an old database the CREATE above leaves an existing outbox unchanged, so company_id may
    // still be missing here; in that case migrate2To3 adds the column and then creates the
    // trigger.
    if (columnExists(db, "activity_recognition_sync_outbox", "company_id")) {
      ensureCompanyScopeInsertTrigger(db)
    }
    // These writes also happen when migrate calls this method: schema_version is set to
    // LATEST_VERSION for a moment, then each step and the end of migrate overwrite it.
    val now = System.currentTimeMillis()
    recordSchemaMeta(db, "schema_version", LATEST_VERSION.toString(), now)
    recordSchemaMeta(db, "last_migration_status", "ready", now)
    seedDefaultRows(db, now)
  }

  /**
   * Trace for 1 → 4: the schema is ensured, then steps 1→2, 2→3 and 3→4 run, and schema_version
   * ends as "4". For 5 → 6 the else branch resets the database. When oldVersion is above
   * newVersion, the loop body never runs.
   */
  fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion == newVersion) {
      return
    }
    // Zero or negative versions throw before anything is written.
    if (oldVersion <= 0 || newVersion <= 0) {
      throw SQLiteException(
        "Unsupported activity recognition schema change: $oldVersion -> $newVersion",
      )
    }

    // The meta table must exist before the recordSchemaMeta calls below.
    createLatestSchema(db)

    var currentVersion = oldVersion
    val now = System.currentTimeMillis()
    recordSchemaMeta(db, "last_migration_from", oldVersion.toString(), now)
    recordSchemaMeta(db, "last_migration_to", newVersion.toString(), now)
    recordSchemaMeta(db, "last_migration_status", "running", now)
    // Writing null clears any failure reason left by an earlier run.
    recordSchemaMeta(db, "last_migration_failure_reason", null, now)

    try {
      while (currentVersion < newVersion) {
        currentVersion = when (currentVersion) {
          1 -> {
            migrate1To2(db)
            2
          }
          2 -> {
            migrate2To3(db)
            3
          }
          3 -> {
            AttendanceRawRetention.addColumns(db, "activity_recognition_sync_outbox")
            4
          }
          else -> {
            // The reset recreates the latest schema directly, so the loop jumps straight to
            // newVersion rather than stepping.
            destructiveResetIfSafe(db, oldVersion, newVersion, reason = "unsupported_upgrade")
            newVersion
          }
        }
      }
      val completedNow = System.currentTimeMillis()
      recordSchemaMeta(db, "schema_version", newVersion.toString(), completedNow)
      recordSchemaMeta(db, "last_migration_status", "ready", completedNow)
    } catch (error: Throwable) {
      val failureNow = System.currentTimeMillis()
      recordSchemaMeta(db, "last_migration_status", "failed", failureNow)
      recordSchemaMeta(
        db,
        "last_migration_failure_reason",
        error.message ?: error.javaClass.simpleName,
        failureNow,
      )
      throw error
    }
  }

  /**
   * Any differing version pair goes to the destructive reset, which throws when unsynced outbox
   * rows exist.
   */
  fun handleDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion == newVersion) {
      return
    }
    destructiveResetIfSafe(db, oldVersion, newVersion, reason = "downgrade")
  }

  /**
   * SQLite's ADD COLUMN accepts NOT NULL here only because a default is given; existing rows get
   * 0.
   */
  private fun migrate1To2(db: SQLiteDatabase) {
    if (
      tableExists(db, "activity_recognition_sync_outbox") &&
      !columnExists(db, "activity_recognition_sync_outbox", "retry_count")
    ) {
      db.execSQL(
        "ALTER TABLE activity_recognition_sync_outbox ADD COLUMN retry_count INTEGER NOT NULL DEFAULT 0",
      )
    }
    recordSchemaMeta(db, "schema_version", "2", System.currentTimeMillis())
  }

  /**
   * Adds company_id if it is missing, fills it in from each row's JSON payload, and then installs
   * the insert trigger.
   */
  private fun migrate2To3(db: SQLiteDatabase) {
    if (
      tableExists(db, "activity_recognition_sync_outbox") &&
      !columnExists(db, "activity_recognition_sync_outbox", "company_id")
    ) {
      db.execSQL("ALTER TABLE activity_recognition_sync_outbox ADD COLUMN company_id TEXT")
    }

    // Backfill company_id from the stored payload where it is missing.
    db.query(
      "activity_recognition_sync_outbox",
      arrayOf("outbox_id", "payload_json"),
      "company_id IS NULL OR TRIM(company_id) = ''",
      null,
      null,
      null,
      null,
    ).use { cursor ->
      while (cursor.moveToNext()) {
        // companyId is preferred over company_id. For example, with {"companyId":"
        // ","company_id":"c7"}, the first value trims to empty, and the row gets "c7". A row with
        // neither key is skipped and keeps a null company_id.
        val payload = ActivityRecognitionJson.parseJsonMap(cursor.getString(1))
        val companyId = payload.scopedString("companyId")
          ?: payload.scopedString("company_id")
          ?: continue
        db.update(
          "activity_recognition_sync_outbox",
          ContentValues().apply { put("company_id", companyId) },
          "outbox_id = ?",
          arrayOf(cursor.getString(0)),
        )
      }
    }

    // The trigger is created after the backfill and fires only before inserts, so rows left
    // without a company_id stay in place.
    ensureCompanyScopeInsertTrigger(db)
    recordSchemaMeta(db, "schema_version", "3", System.currentTimeMillis())
  }

  /**
   * RAISE(ABORT) fails the insert with this message. Updates are not checked.
   */
  private fun ensureCompanyScopeInsertTrigger(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TRIGGER IF NOT EXISTS trg_activity_recognition_outbox_company_required
      BEFORE INSERT ON activity_recognition_sync_outbox
      WHEN NEW.company_id IS NULL OR TRIM(NEW.company_id) = ''
      BEGIN
        SELECT RAISE(ABORT, 'activity_recognition_company_id_required');
      END;
      """.trimIndent(),
    )
  }

  /**
   * The outbox count is taken before any drop. When it is above zero, the method records a
   * "blocked" status and a diagnostic, then throws and leaves all data in place.
   */
  private fun destructiveResetIfSafe(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int,
    reason: String,
  ) {
    val protectedState = getProtectedStateSnapshot(db)
    val now = System.currentTimeMillis()
    if (protectedState.pendingOutboxCount > 0) {
      recordSchemaMeta(db, "last_migration_status", "blocked", now)
      recordSchemaMeta(db, "last_migration_failure_reason", "destructive_reset_blocked_$reason", now)
      recordMigrationDiagnostic(
        db = db,
        code = "activity_recognition_db_destructive_migration_blocked",
        message = "Blocked destructive Activity Recognition schema reset because unsynced evidence exists",
        payload = mapOf(
          "oldVersion" to oldVersion,
          "newVersion" to newVersion,
          "reason" to reason,
          "pendingOutboxCount" to protectedState.pendingOutboxCount,
        ),
        timestamp = now,
      )
      throw SQLiteException(
        "Destructive Activity Recognition migration blocked ($reason) with pendingOutbox=${protectedState.pendingOutboxCount}",
      )
    }

    // The drop also removes the diagnostics log and the meta history. The reset diagnostic is
    // written after the tables are recreated, so it ends up in the new log.
    dropKnownTables(db)
    createLatestSchema(db)
    recordMigrationDiagnostic(
      db = db,
      code = "activity_recognition_db_destructive_migration_reset",
      message = "Activity Recognition schema reset completed after destructive fallback",
      payload = mapOf(
        "oldVersion" to oldVersion,
        "newVersion" to newVersion,
        "reason" to reason,
      ),
      timestamp = now,
    )
  }

  /**
   * Only the config, live-state and provider tables get a seed row; session_snapshot and
   * segment_state stay empty, since their JSON columns allow null. The live-state row holds the
   * session-shaped default map built here.
   */
  private fun seedDefaultRows(db: SQLiteDatabase, now: Long) {
    val sessionRaw = ActivityRecognitionJson.mapToJson(
      mapOf(
        "sessionId" to null,
        "projectId" to null,
        "timeEntryId" to null,
        "activeTaskId" to null,
        "windowStart" to null,
        "windowEnd" to null,
        "generatedAt" to null,
        "coarseActivity" to null,
        "fineActivity" to null,
        "top2Labels" to emptyList<Any>(),
        "confidence" to 0,
        "freshnessMs" to null,
        "classificationSource" to null,
        "sensorQuality" to "none",
        "placement" to "unknown",
        "supportedPlacement" to false,
        "declaredPlacement" to "unknown",
        "supportedPlacements" to emptyList<Any>(),
        "placementSupport" to "unsupported",
        "powerMode" to "sleep",
        "zoneId" to null,
        "isOnSite" to null,
        "sourceLane" to null,
        "decisionMode" to null,
        "backgroundState" to "unknown",
        "sensorAvailability" to null,
        "actualSamplingHz" to null,
        "profileId" to null,
        "profileVersion" to null,
        "modelVersion" to null,
        "evidenceSummary" to null,
        "lastDurableSnapshotAt" to null,
      ),
    ).toString()
    val providerRaw = ActivityRecognitionJson.mapToJson(
      mapOf(
        "providerRuntime" to "idle",
        "transitionsRegistered" to false,
        "lastReason" to "bootstrap",
        "lastEventAt" to null,
      ),
    ).toString()

    db.insertWithOnConflict(
      "activity_recognition_config_snapshot",
      null,
      ContentValues().apply {
        put("snapshot_id", 1)
        // The config starts as the serialized empty map.
        put("config_json", ActivityRecognitionJson.mapToJson(emptyMap()).toString())
        put("updated_at", now)
      },
      SQLiteDatabase.CONFLICT_IGNORE,
    )
    db.insertWithOnConflict(
      "activity_recognition_live_state",
      null,
      ContentValues().apply {
        put("snapshot_id", 1)
        put("state_json", sessionRaw)
        put("updated_at", now)
      },
      SQLiteDatabase.CONFLICT_IGNORE,
    )
    db.insertWithOnConflict(
      "activity_recognition_provider_state",
      null,
      ContentValues().apply {
        put("snapshot_id", 1)
        put("state_json", providerRaw)
        put("updated_at", now)
      },
      SQLiteDatabase.CONFLICT_IGNORE,
    )
  }

  /**
   * Works as an upsert keyed by meta_key through CONFLICT_REPLACE; a null value is stored as SQL
   * NULL.
   */
  private fun recordSchemaMeta(
    db: SQLiteDatabase,
    key: String,
    value: String?,
    now: Long,
  ) {
    db.insertWithOnConflict(
      SCHEMA_META_TABLE,
      null,
      ContentValues().apply {
        put("meta_key", key)
        put("meta_value", value)
        put("updated_at", now)
      },
      SQLiteDatabase.CONFLICT_REPLACE,
    )
  }

  /**
   * The insert is skipped silently when the log table does not exist, for example during a
   * downgrade on a database that never had it. Each entry gets a "migration_" id with a random
   * UUID, so entries never collide.
   */
  private fun recordMigrationDiagnostic(
    db: SQLiteDatabase,
    code: String,
    message: String,
    payload: Map<String, Any?>,
    timestamp: Long,
  ) {
    if (!tableExists(db, "activity_recognition_diagnostics_log")) {
      return
    }
    db.insertWithOnConflict(
      "activity_recognition_diagnostics_log",
      null,
      ContentValues().apply {
        put("diagnostic_id", "migration_${UUID.randomUUID()}")
        put("code", code)
        put("message", message)
        put("payload_json", JSONObject(payload).toString())
        put("created_at", timestamp)
      },
      SQLiteDatabase.CONFLICT_IGNORE,
    )
  }

  /**
   * Only rows in the pending, retrying or failed state count; rows in any other state do not block
   * a reset. A missing outbox counts as 0.
   */
  private fun getProtectedStateSnapshot(db: SQLiteDatabase): ProtectedStateSnapshot {
    val pendingOutboxCount = if (tableExists(db, "activity_recognition_sync_outbox")) {
      readCount(
        db,
        """
        SELECT COUNT(*)
        FROM activity_recognition_sync_outbox
        WHERE state IN ('pending', 'retrying', 'failed');
        """.trimIndent(),
      )
    } else {
      0
    }
    return ProtectedStateSnapshot(pendingOutboxCount = pendingOutboxCount)
  }

  private data class ProtectedStateSnapshot(
    val pendingOutboxCount: Int,
  )

  /**
   * Returns 0 when the query yields no row.
   */
  private fun readCount(db: SQLiteDatabase, sql: String): Int {
    return db.rawQuery(sql, null).use { cursor ->
      if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }
  }

  /**
   * A non-String or blank value gives null. For example, " abc " gives "abc", "   " gives null and
   * 42 gives null.
   */
  private fun Map<String, Any?>.scopedString(key: String): String? =
    (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

  private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean =
    db.rawQuery(
      "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
      arrayOf(tableName),
    ).use { cursor -> cursor.moveToFirst() }

  private fun columnExists(db: SQLiteDatabase, tableName: String, columnName: String): Boolean =
    db.rawQuery("PRAGMA table_info($tableName)", null).use { cursor: Cursor ->
      val nameIndex = cursor.getColumnIndex("name")
      // This return leaves the inline use block, which still closes the cursor.
      while (cursor.moveToNext()) {
        if (nameIndex >= 0 && cursor.getString(nameIndex) == columnName) {
          return true
        }
      }
      false
    }

  /**
   * Dropping the outbox also removes its indexes and its company trigger, so createLatestSchema
   * rebuilds them.
   */
  private fun dropKnownTables(db: SQLiteDatabase) {
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_config_snapshot;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_session_snapshot;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_live_state;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_segment_state;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_provider_state;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_sync_outbox;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_diagnostics_log;")
    db.execSQL("DROP TABLE IF EXISTS activity_recognition_calibration_labels;")
    db.execSQL("DROP TABLE IF EXISTS $SCHEMA_META_TABLE;")
  }
}
