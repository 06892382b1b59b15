/*
 * Builds and upgrades the SQLite schema for the attendance tables. A new database goes through
 * createLatestSchema. An upgrade goes through migrate, which first creates every missing table and
 * then walks one version step at a time from oldVersion to newVersion. A downgrade goes through
 * handleDowngrade. Each path records its progress as key-value rows in attendance_schema_meta and,
 * when the diagnostics table exists, as rows in attendance_diagnostics_log. An upgrade that
 * reaches a version with no step branch, and a downgrade from below version 11, fall back to
 * destructiveResetIfSafe, which drops and rebuilds the tables only when no protected runtime data
 * exists and otherwise throws.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no mutable state. Every method works on the open database handed to it, and none of them
 * opens a transaction of its own.
 */
internal object AttendanceCoreMigrations {
  /**
   * Must equal the version reached by the last step branch in migrate, which is 20 -> 21 here.
   * Raising it without adding a branch for 21 sends an upgrade from 21 to 22 into the else branch,
   * and so into a destructive reset attempt.
   */
  const val LATEST_VERSION = 21

  /**
   * Builds a new database directly at LATEST_VERSION: all tables, the raw retention columns, then
   * the meta rows. From and to are both LATEST_VERSION and the status is ready, so the meta table
   * shows no pending migration. No failure reason row is written. destructiveResetIfSafe also
   * calls this on a database it has just emptied.
   */
  fun createLatestSchema(db: SQLiteDatabase) {
    createV1Schema(db)
    addRawRetentionColumns(db)
    // The meta table must exist before the recordSchemaMeta calls below, which insert into it
    // without checking.
    createSchemaMetaTable(db)
    // One timestamp is shared, so all six meta rows carry the same updated_at.
    val now = System.currentTimeMillis()
    recordSchemaMeta(db, "schema_version", LATEST_VERSION.toString(), now)
    recordSchemaMeta(db, "last_migration_from", LATEST_VERSION.toString(), now)
    recordSchemaMeta(db, "last_migration_to", LATEST_VERSION.toString(), now)
    recordSchemaMeta(db, "last_migration_at", now.toString(), now)
    recordSchemaMeta(db, "last_migration_status", "ready", now)
    recordSchemaMeta(db, "last_destructive_reset", "false", now)
  }

  /**
   * Upgrades one step per loop pass. Equal versions return at once, and a zero or negative version
   * throws before anything is written. Example: 9 -> 21 runs migrate9To10, migrate10To11 and then
   * the ten branches from 11 through 20, twelve steps in all, before marking the schema ready. Any
   * exception is recorded as failed in meta and diagnostics and then rethrown unchanged.
   */
  fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion == newVersion) return
    if (oldVersion <= 0 || newVersion <= 0) {
      throw SQLiteException("Unsupported attendance core schema change: $oldVersion -> $newVersion")
    }

    // Runs before the step loop, so every table the steps touch already exists. CREATE TABLE IF
    // NOT EXISTS leaves existing tables as they are. The column checks inside each step then skip
    // any column that the ensure helpers in createV1Schema have already added.
    createV1Schema(db)
    createSchemaMetaTable(db)
    val startedAt = System.currentTimeMillis()
    recordSchemaMeta(db, "last_migration_from", oldVersion.toString(), startedAt)
    recordSchemaMeta(db, "last_migration_to", newVersion.toString(), startedAt)
    recordSchemaMeta(db, "last_migration_at", startedAt.toString(), startedAt)
    recordSchemaMeta(db, "last_migration_status", "running", startedAt)
    // A null value clears a failure reason left by an earlier failed run, because recordSchemaMeta
    // replaces the row for that key.
    recordSchemaMeta(db, "last_migration_failure_reason", null, startedAt)

    try {
      var currentVersion = oldVersion
      // When newVersion is below oldVersion the loop body never runs, and the code still ends by
      // recording schema_version as newVersion with status ready.
      while (currentVersion < newVersion) {
        when (currentVersion) {
          1 -> {
            migrate1To2(db)
            currentVersion = 2
          }
          2 -> {
            migrate2To3(db)
            currentVersion = 3
          }
          3 -> {
            migrate3To4(db)
            currentVersion = 4
          }
          4 -> {
            migrate4To5(db)
            currentVersion = 5
          }
          5 -> {
            migrate5To6(db)
            currentVersion = 6
          }
          6 -> {
            migrate6To7(db)
            currentVersion = 7
          }
          7 -> {
            migrate7To8(db)
            currentVersion = 8
          }
          8 -> {
            migrate8To9(db)
            currentVersion = 9
          }
          9 -> {
            migrate9To10(db)
            currentVersion = 10
          }
          10 -> {
            migrate10To11(db)
            currentVersion = 11
          }
          11 -> {
            // Steps 1 to 10 each write schema_version themselves. The branches from 11 onward
            // delegate to other schema objects and write nothing, so for them only the write after
            // the loop updates schema_version.
            AttendanceRecoverySchema.create(db)
            currentVersion = 12
          }
          12 -> {
            AttendanceRecoveryNativeSchema.create(db)
            currentVersion = 13
          }
          13 -> {
            AttendanceRecoveryUploadSchema.create(db)
            currentVersion = 14
          }
          14 -> {
            AttendanceRecoveryPointSchema.create(db)
            currentVersion = 15
          }
          15 -> {
            AttendanceRecoveryDraftSchema.create(db)
            currentVersion = 16
          }
          16 -> {
            AttendanceRecoveryNativeRebaseSchema.create(db)
            currentVersion = 17
          }
          17 -> {
            AttendanceRecoveryReplacementSchema.create(db)
            currentVersion = 18
          }
          18 -> {
            AttendanceRecoverySchema.enableLocalRelease(db)
            currentVersion = 19
          }
          19 -> {
            addRawRetentionColumns(db)
            currentVersion = 20
          }
          20 -> {
            ensureExplanatoryCaptureOwners(db)
            currentVersion = 21
          }
          else -> {
            // Reached for any version with no branch. Example: 22 -> 25 starts at 22 and resets
            // immediately; a successful reset then jumps straight to 25. The call throws instead
            // of resetting when protected data exists, and the catch block below records that.
            destructiveResetIfSafe(db, oldVersion, newVersion, "unsupported_upgrade")
            // Ends the loop. The reset rebuilt the meta table through createLatestSchema, so
            // last_migration_from and last_migration_to now hold LATEST_VERSION, while
            // schema_version is overwritten with newVersion just below.
            currentVersion = newVersion
          }
        }
      }

      val finishedAt = System.currentTimeMillis()
      // Written only after every step has returned without throwing.
      recordSchemaMeta(db, "schema_version", newVersion.toString(), finishedAt)
      recordSchemaMeta(db, "last_migration_status", "ready", finishedAt)
      recordMigrationDiagnostic(
        db = db,
        code = "attendance_db_migration_success",
        message = "Attendance Core schema migration completed",
        payload = mapOf("oldVersion" to oldVersion, "newVersion" to newVersion),
        now = finishedAt,
      )
    } catch (error: Throwable) {
      val failedAt = System.currentTimeMillis()
      recordSchemaMeta(db, "last_migration_status", "failed", failedAt)
      // Falls back to the exception's simple class name when there is no message; for example, an
      // IllegalStateException without a message is recorded as IllegalStateException.
      recordSchemaMeta(db, "last_migration_failure_reason", error.message ?: error.javaClass.simpleName, failedAt)
      recordMigrationDiagnostic(
        db = db,
        code = "attendance_db_migration_failed",
        message = "Attendance Core schema migration failed",
        payload = mapOf(
          "oldVersion" to oldVersion,
          "newVersion" to newVersion,
          "error" to (error.message ?: error.javaClass.simpleName),
        ),
        now = failedAt,
      )
      // Rethrows the original exception, so the caller still sees the failure after the meta rows
      // and diagnostic describing it have been written.
      throw error
    }
  }

  /**
   * Delegates to AttendanceRawRetention for each of the three tables. It runs in
   * createLatestSchema and at step 19 -> 20, but not from createV1Schema.
   */
  private fun addRawRetentionColumns(db: SQLiteDatabase) {
    listOf("attendance_location_proof_outbox", "attendance_decision_evidence", "attendance_event_log")
      .forEach { AttendanceRawRetention.addColumns(db, it) }
  }

  /**
   * Example: 15 -> 12 has oldVersion of at least 11, so it is blocked with
   * compatible_rollback_required and no table is touched. 10 -> 5 goes to destructiveResetIfSafe,
   * which rebuilds only if the protected tables are empty. A blocked downgrade writes meta rows
   * but no diagnostic row.
   */
  fun handleDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion >= 11 && newVersion < oldVersion) {
      createSchemaMetaTable(db)
      val now = System.currentTimeMillis()
      recordSchemaMeta(db, "last_migration_status", "blocked", now)
      recordSchemaMeta(
        db,
        "last_migration_failure_reason",
        "compatible_rollback_required",
        now,
      )
      throw SQLiteException(
        "Attendance Core downgrade blocked: " +
          "compatible_rollback_required ($oldVersion -> $newVersion)",
      )
    }
    destructiveResetIfSafe(db, oldVersion, newVersion, "downgrade")
  }

  /**
   * Adds no columns. It only creates the meta table and seeds schema_version and
   * last_destructive_reset = false.
   */
  private fun migrate1To2(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    val now = System.currentTimeMillis()
    recordSchemaMeta(db, "schema_version", "2", now)
    recordSchemaMeta(db, "last_destructive_reset", "false", now)
  }

  private fun migrate2To3(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    // Both guards make the step harmless to repeat. SQLite accepts ADD COLUMN with NOT NULL only
    // when a non-null default is given, so existing outbox rows get retry_count 0.
    if (tableExists(db, "attendance_sync_outbox") &&
      !columnExists(db, "attendance_sync_outbox", "retry_count")
    ) {
      db.execSQL(
        "ALTER TABLE attendance_sync_outbox ADD COLUMN retry_count INTEGER NOT NULL DEFAULT 0",
      )
    }
    recordSchemaMeta(db, "schema_version", "3", System.currentTimeMillis())
  }

  private fun migrate3To4(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    if (tableExists(db, "attendance_decision_evidence") &&
      !columnExists(db, "attendance_decision_evidence", "health_digest_json")
    ) {
      // The column is nullable with no default, so old evidence rows read null here.
      db.execSQL("ALTER TABLE attendance_decision_evidence ADD COLUMN health_digest_json TEXT")
    }
    recordSchemaMeta(db, "schema_version", "4", System.currentTimeMillis())
  }

  private fun migrate4To5(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    // Uses the same helper as createV1Schema, so an upgraded outbox table ends up with the same
    // claim columns and claim index as a new one.
    ensureAttendanceOutboxClaimColumns(db)
    recordSchemaMeta(db, "schema_version", "5", System.currentTimeMillis())
  }

  private fun migrate5To6(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    // Uses the same helper as createV1Schema. If the outbox table is missing, the helper returns
    // without doing anything.
    ensureAttendanceOutboxMonotonicDeadlineColumns(db)
    recordSchemaMeta(db, "schema_version", "6", System.currentTimeMillis())
  }

  private fun migrate6To7(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    // Also adds confidence_class, which is why the guarded ALTER in migrate7To8 usually finds that
    // column already present.
    ensureProofSyncColumns(db)
    recordSchemaMeta(db, "schema_version", "7", System.currentTimeMillis())
  }

  private fun migrate7To8(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    if (tableExists(db, "attendance_decision_evidence") &&
      !columnExists(db, "attendance_decision_evidence", "confidence_class")
    ) {
      db.execSQL("ALTER TABLE attendance_decision_evidence ADD COLUMN confidence_class TEXT")
    }
    recordSchemaMeta(db, "schema_version", "8", System.currentTimeMillis())
  }

  private fun migrate8To9(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    // Creates the location proof table and its indexes if they are absent. Every statement uses IF
    // NOT EXISTS, so an existing table is left as it is.
    ensureLocationProofOutbox(db)
    recordSchemaMeta(db, "schema_version", "9", System.currentTimeMillis())
  }

  /**
   * Adds company_id and its guard triggers, then stores, per tenant table, the number of rows
   * whose company_id is null or blank under tenant_unscoped_<table>_count. The triggers check only
   * inserts and updates of company_id, so these existing rows stay as they are and the counts are
   * their only record. Example: three old event log rows without a company give
   * tenant_unscoped_attendance_event_log_count = 3.
   */
  private fun migrate9To10(db: SQLiteDatabase) {
    createSchemaMetaTable(db)
    ensureTenantScopeColumns(db)
    val now = System.currentTimeMillis()
    recordSchemaMeta(db, "schema_version", "10", now)
    TENANT_SCOPED_TABLES.forEach { table ->
      if (tableExists(db, table) && columnExists(db, table, "company_id")) {
        val unscoped = readCount(
          db,
          "SELECT COUNT(*) FROM $table WHERE company_id IS NULL OR TRIM(company_id) = '';",
        )
        recordSchemaMeta(db, "tenant_unscoped_${table}_count", unscoped.toString(), now)
      }
    }
  }

  private fun migrate10To11(db: SQLiteDatabase) {
    // Does not create the meta table itself; migrate has already done so before the loop reaches
    // this step.
    ensureAttendanceOutboxWorkerColumn(db)
    // Backfill worker_id in batches from payloads whose company and operation match the row.
    var previousRowId = 0L
    while (true) {
      val rows = db.rawQuery(
        "SELECT rowid, company_id, operation_id, payload_json FROM attendance_sync_outbox " +
          "WHERE rowid > ? AND worker_id IS NULL ORDER BY rowid LIMIT 100",
        arrayOf(previousRowId.toString()),
      ).use { cursor ->
        buildList {
          while (cursor.moveToNext()) {
            val rowId = cursor.getLong(0)
            // Payload text that does not parse as a JSON object gives a null payload.
            // readNonBlankString then yields null for every key, and the row is skipped instead of
            // failing the migration.
            val payload = try {
              JSONObject(cursor.getString(3))
            } catch (_: Exception) {
              null
            }
            val workerId = payload.readNonBlankString("workerId")
            add(
              rowId to workerId.takeIf {
                payload.readNonBlankString("companyId") == cursor.getString(1) &&
                  payload.readNonBlankString("operationId") == cursor.getString(2)
              },
            )
          }
        }
      }
      if (rows.isEmpty()) break
      rows.forEach { (rowId, workerId) ->
        workerId ?: return@forEach
        // The worker_id IS NULL condition means this update only ever fills an empty value and
        // never replaces one.
        db.update(
          "attendance_sync_outbox",
          ContentValues().apply { put("worker_id", workerId) },
          "rowid = ? AND worker_id IS NULL",
          arrayOf(rowId.toString()),
        )
      }
      // Rows come back ordered by rowid, so the last pair holds the highest rowid read in this
      // page.
      previousRowId = rows.last().first
    }
    recordSchemaMeta(db, "schema_version", "11", System.currentTimeMillis())
  }

  /**
   * Returns null for a null receiver, a missing key, a non-string value such as the number 42, or
   * a blank string. Only a non-blank string comes back.
   */
  private fun JSONObject?.readNonBlankString(key: String): String? =
    (this?.opt(key) as? String)?.takeIf { it.isNotBlank() }

  /**
   * Has no tableExists check, so the outbox table must already exist. createV1Schema creates it
   * before calling this. The index names worker_id, so it is created only after the column is in
   * place.
   */
  private fun ensureAttendanceOutboxWorkerColumn(db: SQLiteDatabase) {
    if (!columnExists(db, "attendance_sync_outbox", "worker_id")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN worker_id TEXT")
    }
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_outbox_company_worker_state " +
        "ON attendance_sync_outbox(company_id, worker_id, state, created_at ASC, outbox_id ASC)",
    )
  }

  // Drops and recreates all tables only when no protected runtime state would be lost.
  private fun destructiveResetIfSafe(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int,
    reason: String,
  ) {
    // Any of the following blocks the reset: an active session projection, any outbox row whose
    // state is not done or synced (a null state included), any decision evidence row, or any
    // location proof row. Diagnostics are counted for the report only. Example: four outbox rows,
    // three done and one pending, give pendingOutboxCount 1 and block.
    val protectedState = getProtectedStateSnapshot(db)
    val now = System.currentTimeMillis()
    if (protectedState.hasActiveProjection ||
      protectedState.pendingOutboxCount > 0 ||
      protectedState.decisionEvidenceCount > 0 ||
      protectedState.pendingLocationProofCount > 0
    ) {
      // handleDowngrade can reach this point without having created the meta table, so the table
      // is created before the block is recorded.
      createSchemaMetaTable(db)
      recordSchemaMeta(db, "last_migration_status", "blocked", now)
      recordSchemaMeta(
        db,
        "last_migration_failure_reason",
        "destructive_reset_blocked_$reason",
        now,
      )
      recordMigrationDiagnostic(
        db = db,
        code = "attendance_db_destructive_migration_blocked",
        message = "Blocked destructive Attendance Core schema reset because protected runtime state exists",
        payload = mapOf(
          "oldVersion" to oldVersion,
          "newVersion" to newVersion,
          "reason" to reason,
          "hasActiveProjection" to protectedState.hasActiveProjection,
          "pendingOutboxCount" to protectedState.pendingOutboxCount,
          "decisionEvidenceCount" to protectedState.decisionEvidenceCount,
          "pendingLocationProofCount" to protectedState.pendingLocationProofCount,
          "diagnosticsCount" to protectedState.diagnosticsCount,
        ),
        now = now,
      )
      // Throwing here stops before dropKnownTables, so every table and row stays in place.
      throw SQLiteException(
        "Destructive Attendance Core migration blocked ($reason) " +
          "with activeProjection=${protectedState.hasActiveProjection} " +
          "pendingOutbox=${protectedState.pendingOutboxCount} " +
          "decisionEvidence=${protectedState.decisionEvidenceCount} " +
          "pendingLocationProof=${protectedState.pendingLocationProofCount} " +
          "diagnostics=${protectedState.diagnosticsCount}",
      )
    }

    // The meta table is dropped as well. All earlier meta rows, including the running status set
    // by migrate, are replaced by the fresh rows from createLatestSchema.
    dropKnownTables(db)
    createLatestSchema(db)
    // Must come after createLatestSchema, because that call writes last_destructive_reset = false.
    recordSchemaMeta(db, "last_destructive_reset", "true", now)
    // Goes into the diagnostics table that createLatestSchema has just recreated.
    recordMigrationDiagnostic(
      db = db,
      code = "attendance_db_destructive_migration_reset",
      message = "Attendance Core schema reset completed after destructive fallback",
      payload = mapOf(
        "oldVersion" to oldVersion,
        "newVersion" to newVersion,
        "reason" to reason,
      ),
      now = now,
    )
  }

  /**
   * Creates every table with CREATE TABLE IF NOT EXISTS using its full current column set. It then
   * runs the ensure helpers, so a table that already existed in an older shape gains its missing
   * columns, indexes and triggers. The tables must come before the helpers, because the helpers
   * look tables up by name and skip or alter them.
   */
  private fun createV1Schema(db: SQLiteDatabase) {
    AttendanceRecoverySchema.create(db)
    AttendanceRecoveryUploadSchema.create(db)
    AttendanceRecoveryPointSchema.create(db)
    AttendanceRecoveryReplacementSchema.create(db)
    AttendanceRecoveryDraftSchema.create(db)
    AttendanceRecoverySchema.enableLocalRelease(db)
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_event_log (
        event_id TEXT PRIMARY KEY NOT NULL,
        company_id TEXT NOT NULL,
        operation_id TEXT,
        event_type TEXT NOT NULL,
        selected_site TEXT,
        payload_json TEXT NOT NULL,
        started_at INTEGER,
        decided_at INTEGER,
        committed_at INTEGER,
        created_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_decision_evidence (
        evidence_id TEXT PRIMARY KEY NOT NULL,
        company_id TEXT NOT NULL,
        operation_id TEXT NOT NULL,
        event_type TEXT NOT NULL,
        selected_site TEXT,
        candidate_list_json TEXT,
        geometry_result_json TEXT,
        accuracy REAL,
        provider TEXT,
        motion_state TEXT,
        fallback_chain_json TEXT,
        build_fingerprint TEXT,
        is_mocked INTEGER NOT NULL DEFAULT 0,
        mock_state TEXT NOT NULL,
        started_at INTEGER,
        decided_at INTEGER,
        committed_at INTEGER,
        created_at INTEGER NOT NULL,
        health_digest_json TEXT,
        synced_to_server INTEGER NOT NULL DEFAULT 0,
        synced_to_server_at INTEGER,
        confidence_class TEXT
      );
      """.trimIndent(),
    )
    // The CHECK on projection_id = 1 limits the table to a single row; an insert with any other id
    // fails. attendance_config_snapshot and attendance_health_snapshot below use the same pattern.
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_session_projection (
        projection_id INTEGER PRIMARY KEY CHECK (projection_id = 1),
        company_id TEXT NOT NULL,
        active_session_json TEXT,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_session_projection_quarantine (
        quarantine_id TEXT PRIMARY KEY NOT NULL,
        company_id TEXT,
        worker_id TEXT,
        active_session_json TEXT NOT NULL,
        reason TEXT NOT NULL,
        quarantined_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_site_cache (
        site_id TEXT PRIMARY KEY NOT NULL,
        site_name TEXT,
        outer_wake_circle_json TEXT NOT NULL,
        near_site_zone_json TEXT NOT NULL,
        final_geometry_json TEXT NOT NULL,
        raw_site_json TEXT NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_config_snapshot (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        config_json TEXT NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_sync_outbox (
        outbox_id TEXT PRIMARY KEY NOT NULL,
        company_id TEXT NOT NULL,
        operation_id TEXT NOT NULL,
        payload_json TEXT NOT NULL,
        state TEXT NOT NULL,
        error_code TEXT,
        error_message TEXT,
        retry_count INTEGER NOT NULL DEFAULT 0,
        next_retry_at INTEGER,
        next_retry_elapsed_at INTEGER,
        claim_owner TEXT,
        claim_token TEXT,
        claimed_at INTEGER,
        claimed_elapsed_at INTEGER,
        claim_expires_at INTEGER,
        claim_expires_elapsed_at INTEGER,
        created_at INTEGER NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_health_snapshot (
        snapshot_id INTEGER PRIMARY KEY CHECK (snapshot_id = 1),
        snapshot_json TEXT NOT NULL,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_diagnostics_log (
        diagnostic_id TEXT PRIMARY KEY NOT NULL,
        code TEXT NOT NULL,
        message TEXT NOT NULL,
        payload_json TEXT,
        created_at INTEGER NOT NULL,
        synced_to_server INTEGER NOT NULL DEFAULT 0,
        synced_to_server_at INTEGER
      );
      """.trimIndent(),
    )
    // These run after the CREATE statements so that an older table, which CREATE TABLE IF NOT
    // EXISTS leaves unchanged, still gains any columns it lacks.
    ensureAttendanceOutboxClaimColumns(db)
    ensureAttendanceOutboxMonotonicDeadlineColumns(db)
    // Must precede ensureExplanatoryCaptureOwners, whose indexes name synced_to_server, a column
    // this call adds to older evidence and diagnostics tables.
    ensureProofSyncColumns(db)
    ensureExplanatoryCaptureOwners(db)
    ensureLocationProofOutbox(db)
    ensureTenantScopeColumns(db)
    ensureAttendanceOutboxWorkerColumn(db)
    AttendanceRecoveryNativeSchema.create(db)
    AttendanceRecoveryNativeRebaseSchema.create(db)
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_event_log_operation ON attendance_event_log(operation_id, created_at DESC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_event_log_created ON attendance_event_log(created_at ASC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_decision_evidence_operation ON attendance_decision_evidence(operation_id, created_at DESC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_sync_outbox_state ON attendance_sync_outbox(state, created_at ASC);",
    )
  }

  /**
   * Returns early when the outbox table is missing. Each column is added only if absent, and the
   * claim index comes last because it names two of those columns.
   */
  private fun ensureAttendanceOutboxClaimColumns(db: SQLiteDatabase) {
    if (!tableExists(db, "attendance_sync_outbox")) return

    if (!columnExists(db, "attendance_sync_outbox", "claim_owner")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN claim_owner TEXT")
    }
    if (!columnExists(db, "attendance_sync_outbox", "claim_token")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN claim_token TEXT")
    }
    if (!columnExists(db, "attendance_sync_outbox", "claimed_at")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN claimed_at INTEGER")
    }
    if (!columnExists(db, "attendance_sync_outbox", "claim_expires_at")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN claim_expires_at INTEGER")
    }
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_sync_outbox_claim ON attendance_sync_outbox(claim_owner, claim_expires_at);",
    )
  }

  /**
   * Uses the same guarded pattern as the claim columns but creates no index. All three columns are
   * nullable, so existing rows read null.
   */
  private fun ensureAttendanceOutboxMonotonicDeadlineColumns(db: SQLiteDatabase) {
    if (!tableExists(db, "attendance_sync_outbox")) return

    if (!columnExists(db, "attendance_sync_outbox", "next_retry_elapsed_at")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN next_retry_elapsed_at INTEGER")
    }
    if (!columnExists(db, "attendance_sync_outbox", "claimed_elapsed_at")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN claimed_elapsed_at INTEGER")
    }
    if (!columnExists(db, "attendance_sync_outbox", "claim_expires_elapsed_at")) {
      db.execSQL("ALTER TABLE attendance_sync_outbox ADD COLUMN claim_expires_elapsed_at INTEGER")
    }
  }

  /**
   * Each table's block is skipped when that table is missing. The sync index in each block is
   * created only after its synced_to_server column exists, and older rows get synced_to_server 0
   * from the default.
   */
  private fun ensureProofSyncColumns(db: SQLiteDatabase) {
    if (tableExists(db, "attendance_decision_evidence")) {
      if (!columnExists(db, "attendance_decision_evidence", "synced_to_server")) {
        db.execSQL(
          "ALTER TABLE attendance_decision_evidence ADD COLUMN synced_to_server INTEGER NOT NULL DEFAULT 0",
        )
      }
      if (!columnExists(db, "attendance_decision_evidence", "synced_to_server_at")) {
        db.execSQL(
          "ALTER TABLE attendance_decision_evidence ADD COLUMN synced_to_server_at INTEGER",
        )
      }
      if (!columnExists(db, "attendance_decision_evidence", "confidence_class")) {
        db.execSQL(
          "ALTER TABLE attendance_decision_evidence ADD COLUMN confidence_class TEXT",
        )
      }
      db.execSQL(
        "CREATE INDEX IF NOT EXISTS idx_attendance_decision_evidence_sync ON attendance_decision_evidence(synced_to_server, created_at ASC);",
      )
    }

    if (tableExists(db, "attendance_diagnostics_log")) {
      if (!columnExists(db, "attendance_diagnostics_log", "synced_to_server")) {
        db.execSQL(
          "ALTER TABLE attendance_diagnostics_log ADD COLUMN synced_to_server INTEGER NOT NULL DEFAULT 0",
        )
      }
      if (!columnExists(db, "attendance_diagnostics_log", "synced_to_server_at")) {
        db.execSQL(
          "ALTER TABLE attendance_diagnostics_log ADD COLUMN synced_to_server_at INTEGER",
        )
      }
      db.execSQL(
        "CREATE INDEX IF NOT EXISTS idx_attendance_diagnostics_log_sync ON attendance_diagnostics_log(synced_to_server, created_at ASC);",
      )
    }
  }

  /**
   * Under SQLite's default conflict handling, the unique index rejects a second sample with the
   * same company, worker and recorded_at.
   */
  private fun ensureLocationProofOutbox(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS attendance_location_proof_outbox (
        sample_id TEXT PRIMARY KEY NOT NULL,
        company_id TEXT NOT NULL,
        worker_id TEXT NOT NULL,
        project_id TEXT NOT NULL,
        local_entry_id TEXT,
        server_entry_id TEXT,
        session_id TEXT,
        recorded_at INTEGER NOT NULL,
        latitude REAL NOT NULL,
        longitude REAL NOT NULL,
        accuracy REAL,
        altitude REAL,
        speed REAL,
        heading REAL,
        provider TEXT,
        is_mocked INTEGER NOT NULL DEFAULT 0,
        mock_state TEXT NOT NULL,
        motion_state TEXT,
        created_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
    db.execSQL(
      "CREATE UNIQUE INDEX IF NOT EXISTS idx_attendance_location_proof_scope_time ON attendance_location_proof_outbox(company_id, worker_id, recorded_at);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_location_proof_created ON attendance_location_proof_outbox(created_at ASC);",
    )
  }

  /**
   * Has no tableExists checks, so both tables must already exist. columnExists returns false for a
   * missing table, and the ALTER would then fail. The indexes also need synced_to_server to be
   * present.
   */
  private fun ensureExplanatoryCaptureOwners(db: SQLiteDatabase) {
    listOf("attendance_decision_evidence", "attendance_diagnostics_log").forEach { table ->
      if (!columnExists(db, table, "company_id")) {
        db.execSQL("ALTER TABLE $table ADD COLUMN company_id TEXT")
      }
      if (!columnExists(db, table, "worker_id")) {
        db.execSQL("ALTER TABLE $table ADD COLUMN worker_id TEXT")
      }
      if (!columnExists(db, table, "capture_owner_version")) {
        db.execSQL(
          "ALTER TABLE $table ADD COLUMN capture_owner_version INTEGER",
        )
      }
    }
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_decision_evidence_owned_scan " +
        "ON attendance_decision_evidence(" +
        "company_id," +
        "synced_to_server," +
        "created_at,evidence_id)",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_diagnostics_owned_scan " +
        "ON attendance_diagnostics_log(" +
        "company_id," +
        "synced_to_server," +
        "created_at,diagnostic_id)",
    )
  }

  /**
   * Absent tables are skipped. The triggers use TRIM, so a company_id made only of spaces aborts
   * with attendance_company_id_required. The update trigger fires only when company_id appears in
   * the UPDATE's SET list, so other updates to old rows with a null company_id still pass.
   */
  private fun ensureTenantScopeColumns(db: SQLiteDatabase) {
    TENANT_SCOPED_TABLES.forEach { table ->
      if (!tableExists(db, table)) return@forEach
      if (!columnExists(db, table, "company_id")) {
        db.execSQL("ALTER TABLE $table ADD COLUMN company_id TEXT")
      }
      // For attendance_event_log this gives trg_attendance_event_log_company_required, and the
      // update trigger adds the _update suffix.
      val insertTrigger = "trg_${table}_company_required"
      db.execSQL(
        """
        CREATE TRIGGER IF NOT EXISTS $insertTrigger
        BEFORE INSERT ON $table
        WHEN NEW.company_id IS NULL OR TRIM(NEW.company_id) = ''
        BEGIN
          SELECT RAISE(ABORT, 'attendance_company_id_required');
        END;
        """.trimIndent(),
      )
      db.execSQL(
        """
        CREATE TRIGGER IF NOT EXISTS ${insertTrigger}_update
        BEFORE UPDATE OF company_id ON $table
        WHEN NEW.company_id IS NULL OR TRIM(NEW.company_id) = ''
        BEGIN
          SELECT RAISE(ABORT, 'attendance_company_id_required');
        END;
        """.trimIndent(),
      )
    }
    listOf("attendance_decision_evidence", "attendance_location_proof_outbox").forEach { table ->
      ensureMockStateColumn(db, table)
    }
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_event_log_company_operation ON attendance_event_log(company_id, operation_id, created_at DESC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_decision_evidence_company_sync ON attendance_decision_evidence(company_id, synced_to_server, created_at ASC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_sync_outbox_company_state ON attendance_sync_outbox(company_id, state, created_at ASC);",
    )
    // Dropped and recreated on every call with the same columns ensureLocationProofOutbox uses, so
    // the index is rebuilt each time. Creating it fails if existing rows already repeat a
    // (company_id, worker_id, recorded_at) triple.
    db.execSQL("DROP INDEX IF EXISTS idx_attendance_location_proof_scope_time")
    db.execSQL(
      "CREATE UNIQUE INDEX IF NOT EXISTS idx_attendance_location_proof_scope_time ON attendance_location_proof_outbox(company_id, worker_id, recorded_at);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_location_proof_company_created ON attendance_location_proof_outbox(company_id, created_at ASC);",
    )
    db.execSQL(
      "CREATE INDEX IF NOT EXISTS idx_attendance_session_quarantine_scope ON attendance_session_projection_quarantine(company_id, worker_id, quarantined_at ASC);",
    )
  }

  /**
   * A column added here is nullable with no default, so existing rows keep null. The triggers
   * check only new inserts and updates that name mock_state. The IN list compares exactly:
   * 'unknown' passes, while 'MOCKED' or null aborts with attendance_mock_state_required.
   */
  private fun ensureMockStateColumn(db: SQLiteDatabase, table: String) {
    if (!tableExists(db, table)) return
    if (!columnExists(db, table, "mock_state")) {
      db.execSQL("ALTER TABLE $table ADD COLUMN mock_state TEXT")
    }
    val trigger = "trg_${table}_mock_state_required"
    db.execSQL(
      """
      CREATE TRIGGER IF NOT EXISTS $trigger
      BEFORE INSERT ON $table
      WHEN NEW.mock_state IS NULL OR NEW.mock_state NOT IN ('mocked', 'genuine', 'unknown')
      BEGIN
        SELECT RAISE(ABORT, 'attendance_mock_state_required');
      END;
      """.trimIndent(),
    )
    db.execSQL(
      """
      CREATE TRIGGER IF NOT EXISTS ${trigger}_update
      BEFORE UPDATE OF mock_state ON $table
      WHEN NEW.mock_state IS NULL OR NEW.mock_state NOT IN ('mocked', 'genuine', 'unknown')
      BEGIN
        SELECT RAISE(ABORT, 'attendance_mock_state_required');
      END;
      """.trimIndent(),
    )
  }

  /**
   * Tables that get the company_id guard triggers and the unscoped counts.
   * attendance_diagnostics_log and the quarantine table are not in it, so their inserts, including
   * recordMigrationDiagnostic's, need no company_id.
   */
  private val TENANT_SCOPED_TABLES =
    listOf(
      "attendance_event_log",
      "attendance_decision_evidence",
      "attendance_session_projection",
      "attendance_sync_outbox",
      "attendance_location_proof_outbox",
    )

  /**
   * meta_value is nullable, which lets recordSchemaMeta clear a key by writing null.
   */
  private fun createSchemaMetaTable(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS $SCHEMA_META_TABLE (
        meta_key TEXT PRIMARY KEY NOT NULL,
        meta_value TEXT,
        updated_at INTEGER NOT NULL
      );
      """.trimIndent(),
    )
  }

  /**
   * Upserts by meta_key. CONFLICT_REPLACE removes any row with the same key before inserting, so
   * each key holds exactly one current value and updated_at.
   */
  private fun recordSchemaMeta(db: SQLiteDatabase, key: String, value: String?, now: Long) {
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

  private fun recordMigrationDiagnostic(
    db: SQLiteDatabase,
    code: String,
    message: String,
    payload: Map<String, Any?>,
    now: Long,
  ) {
    // When the diagnostics table is absent, this returns silently and records nothing.
    if (!tableExists(db, "attendance_diagnostics_log")) return
    // db.insert reports a failed insert by returning -1 instead of throwing, so a diagnostic that
    // cannot be stored does not by itself abort the migration.
    db.insert(
      "attendance_diagnostics_log",
      null,
      ContentValues().apply {
        // The random UUID suffix gives every run a new id, so repeated migrations never collide on
        // diagnostic_id.
        put("diagnostic_id", "migration_${UUID.randomUUID()}")
        put("code", code)
        put("message", message)
        // JSONObject keeps the map's value types; for example, the success payload becomes
        // {"oldVersion":9,"newVersion":21} with numbers rather than strings.
        put("payload_json", JSONObject(payload).toString())
        put("created_at", now)
      },
    )
  }

  /**
   * Each count is 0 when its table is missing. The projection counts as active only when row 1 has
   * non-blank active_session_json; a row holding null or only spaces does not count.
   */
  private fun getProtectedStateSnapshot(db: SQLiteDatabase): ProtectedStateSnapshot {
    val hasActiveProjection =
      tableExists(db, "attendance_session_projection") &&
        readCount(
          db,
          """
          SELECT COUNT(*)
          FROM attendance_session_projection
          WHERE projection_id = 1
            AND active_session_json IS NOT NULL
            AND TRIM(active_session_json) != '';
          """.trimIndent(),
        ) > 0
    val pendingOutboxCount =
      if (!tableExists(db, "attendance_sync_outbox")) {
        0
      } else {
        readCount(
          db,
          """
          SELECT COUNT(*)
          FROM attendance_sync_outbox
          WHERE state IS NULL
             OR state NOT IN ('done', 'synced');
          """.trimIndent(),
        )
      }
    val decisionEvidenceCount =
      if (!tableExists(db, "attendance_decision_evidence")) {
        0
      } else {
        readCount(db, "SELECT COUNT(*) FROM attendance_decision_evidence;")
      }
    val pendingLocationProofCount =
      if (!tableExists(db, "attendance_location_proof_outbox")) {
        0
      } else {
        readCount(db, "SELECT COUNT(*) FROM attendance_location_proof_outbox;")
      }
    val diagnosticsCount =
      if (!tableExists(db, "attendance_diagnostics_log")) {
        0
      } else {
        readCount(db, "SELECT COUNT(*) FROM attendance_diagnostics_log;")
      }

    return ProtectedStateSnapshot(
      hasActiveProjection = hasActiveProjection,
      pendingOutboxCount = pendingOutboxCount,
      decisionEvidenceCount = decisionEvidenceCount,
      pendingLocationProofCount = pendingLocationProofCount,
      diagnosticsCount = diagnosticsCount,
    )
  }

  /**
   * Returns 0 when the query yields no row.
   */
  private fun readCount(db: SQLiteDatabase, sql: String): Int =
    db.rawQuery(sql, null).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

  /**
   * Matches only entries of type table with the exact name, so a view or index of the same name
   * does not count.
   */
  private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean =
    db.rawQuery(
      "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
      arrayOf(tableName),
    ).use { cursor -> cursor.moveToFirst() }

  private fun columnExists(db: SQLiteDatabase, tableName: String, columnName: String): Boolean =
    db.rawQuery("PRAGMA table_info($tableName)", null).use { cursor ->
      val nameIndex = cursor.getColumnIndex("name")
      while (cursor.moveToNext()) {
        if (nameIndex >= 0 && cursor.getString(nameIndex) == columnName) {
          return@use true
        }
      }
      false
    }

  /**
   * Eleven tables, the meta table included. SQLite drops a table's indexes and triggers along with
   * it, so createLatestSchema must recreate all of them.
   */
  private fun dropKnownTables(db: SQLiteDatabase) {
    listOf(
      "attendance_event_log",
      "attendance_decision_evidence",
      "attendance_session_projection",
      "attendance_session_projection_quarantine",
      "attendance_site_cache",
      "attendance_config_snapshot",
      "attendance_sync_outbox",
      "attendance_health_snapshot",
      "attendance_diagnostics_log",
      "attendance_location_proof_outbox",
      SCHEMA_META_TABLE,
    ).forEach { table ->
      db.execSQL("DROP TABLE IF EXISTS $table")
    }
  }

  private const val SCHEMA_META_TABLE = "attendance_schema_meta"

  /**
   * diagnosticsCount appears in the blocked report but is not one of the conditions that blocks a
   * reset.
   */
  private data class ProtectedStateSnapshot(
    val hasActiveProjection: Boolean,
    val pendingOutboxCount: Int,
    val decisionEvidenceCount: Int,
    val pendingLocationProofCount: Int,
    val diagnosticsCount: Int,
  )
}
