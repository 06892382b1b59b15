/*
 * Checks the attendance and activity recognition databases. It covers their versions and raw
 * retention columns when fresh, the upgrade from an older attendance schema and the refusal of a
 * newer one, and agreement between the map-based and SQL retention rules. It also covers the
 * maintenance pass that retires expired rows and the quarantine of a corrupt file. Each test
 * resets the attendance database singleton before and after it runs.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import androidx.test.core.app.ApplicationProvider
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceStorageTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  /**
   * The five retention columns each raw data table is expected to carry.
   */
  private val raw = listOf("raw_retention_version", "raw_expires_at_utc", "raw_capture_elapsed_ms", "raw_retired_reason", "raw_retired_at_utc")

  @Before fun reset() = AttendanceCoreDatabaseHelper.resetInstanceForTests(context)
  @After fun close() = AttendanceCoreDatabaseHelper.resetInstanceForTests(context)

  private fun columns(db: SQLiteDatabase, table: String) =
    db.rawQuery("PRAGMA table_info($table)", null).use { c -> buildSet { while (c.moveToNext()) add(c.getString(1)) } }

  @Test
  fun freshDatabasesOpenAtTheirLatestVersionsWithRetentionColumns() {
    val attendance = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
    assertEquals(21, attendance.version)
    listOf("attendance_location_proof_outbox", "attendance_decision_evidence", "attendance_event_log")
      .forEach { assertTrue(columns(attendance, it).containsAll(raw)) }
    val activity = ActivityRecognitionCoreDatabaseHelper.getInstance(context).writableDatabase
    assertEquals(4, activity.version)
    assertTrue(columns(activity, "activity_recognition_sync_outbox").containsAll(raw))
  }

  @Test
  fun olderAttendanceSchemaMigratesAndADowngradeIsBlocked() {
    val path = context.getDatabasePath(AttendanceCoreDatabaseHelper.DB_NAME).apply { parentFile!!.mkdirs() }
    // Builds a version 19 attendance database by hand, with an event log lacking the retention
    // columns and one row e1, so the helper must upgrade it.
    SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
      old.execSQL("CREATE TABLE attendance_event_log (event_id TEXT PRIMARY KEY NOT NULL, company_id TEXT NOT NULL, operation_id TEXT, event_type TEXT NOT NULL, selected_site TEXT, payload_json TEXT NOT NULL, started_at INTEGER, decided_at INTEGER, committed_at INTEGER, created_at INTEGER NOT NULL)")
      old.execSQL("INSERT INTO attendance_event_log (event_id, company_id, event_type, payload_json, created_at) VALUES ('e1', 'c1', 'CHECK_IN', '{}', 1)")
      old.version = 19
    }
    // Opening through the helper upgrades to 21, adds the retention columns and keeps row e1.
    AttendanceCoreDatabaseHelper(context).use { helper ->
      val db = helper.writableDatabase
      assertEquals(21, db.version)
      assertTrue(columns(db, "attendance_event_log").containsAll(raw))
      assertEquals(1L, db.compileStatement("SELECT COUNT(*) FROM attendance_event_log WHERE event_id = 'e1'").simpleQueryForLong())
    }
    // Stamps version 22, above what the helper knows, so opening must fail with
    // compatible_rollback_required instead of downgrading.
    SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = 22 }
    val refused = runCatching { AttendanceCoreDatabaseHelper(context).use { it.writableDatabase } }.exceptionOrNull()
    assertTrue(refused is SQLiteException && "compatible_rollback_required" in refused.message!!)
  }

  @Test
  fun mapAndSqlRetentionRulesAgreeAndMaintenanceRetiresOnlyExpiredRows() {
    val day = 86_400_000L
    val now = 1_800_000_000_000L
    val clock = AttendanceRawRetention.Clock(now, 40 * day)
    // One row per case: the asserts expect fresh and unretained to be visible, expiresPassed,
    // capturedLongAgo and retired to be expired, and otherBoot and unknownVersion in neither set.
    val envelopes = linkedMapOf(
      "fresh" to AttendanceRawRetention.capture(clock, 40 * day - 1000),
      "expiresPassed" to mapOf("rawRetentionVersion" to 1, "rawExpiresAtUtc" to now - 1),
      "capturedLongAgo" to mapOf("rawRetentionVersion" to 1, "rawCaptureElapsedMs" to 10 * day),
      "otherBoot" to mapOf("rawRetentionVersion" to 1, "rawCaptureElapsedMs" to 41 * day),
      "unretained" to emptyMap(),
      "retired" to mapOf("rawRetentionVersion" to 1, "rawRetiredReason" to "raw_retention_expired"),
      "unknownVersion" to mapOf("rawRetentionVersion" to 2, "rawExpiresAtUtc" to now + day),
    )
    val db = AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase
    envelopes.entries.forEachIndexed { i, (id, envelope) ->
      db.insertOrThrow("attendance_location_proof_outbox", null, ContentValues().apply {
        put("sample_id", id); put("company_id", "c"); put("worker_id", "w"); put("project_id", "p")
        put("recorded_at", i); put("latitude", 0.0); put("longitude", 0.0); put("mock_state", "genuine"); put("created_at", i)
        // AttendanceRawRetention.put writes the envelope's fields into the row's retention
        // columns.
        AttendanceRawRetention.put(this, envelope)
      })
    }
    fun ids(sql: AttendanceRawRetention.Sql) =
      db.rawQuery("SELECT sample_id FROM attendance_location_proof_outbox WHERE ${sql.text}", sql.args.toTypedArray())
        .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }
    // Applies a Kotlin rule to each row read through AttendanceRawRetention.read, taking the id
    // from column 0, which is sample_id.
    fun rows(rule: (Map<String, Any?>) -> Boolean) =
      db.rawQuery("SELECT * FROM attendance_location_proof_outbox", null)
        .use { c -> buildSet { while (c.moveToNext()) if (rule(AttendanceRawRetention.read(c))) add(c.getString(0)) } }
    // The Kotlin rules and the SQL clauses must select the same rows, both for the full clock and
    // for one whose first value is null.
    for (judge in listOf(clock, AttendanceRawRetention.Clock(null, 40 * day))) {
      assertEquals(rows { AttendanceRawRetention.readable(it, judge) }, ids(AttendanceRawRetention.visibleSql(judge)))
      assertEquals(rows { AttendanceRawRetention.expired(it, judge) }, ids(AttendanceRawRetention.expiredSql(judge)))
    }
    assertEquals(setOf("fresh", "unretained"), ids(AttendanceRawRetention.visibleSql(clock)))
    assertEquals(setOf("expiresPassed", "capturedLongAgo", "retired"), ids(AttendanceRawRetention.expiredSql(clock)))

    var result: Map<String, Any>? = null
    // Maintenance runs on a separate thread, and join waits for it so result is set before the
    // asserts.
    thread {
      result = AttendanceRawRetentionMaintenance.run(
        db, clock, AttendanceRawRetentionMaintenance.attendanceTables, AttendanceRawRetentionMaintenance.Budget(),
      ) { _, _ -> }
    }.join()
    // Only expiresPassed and capturedLongAgo are retired and removed, 2 rows; retired was already
    // retired and stays, as do the rows that are not expired.
    assertEquals(2, result!!["retiredRows"])
    assertEquals(setOf("fresh", "otherBoot", "unretained", "retired", "unknownVersion"), rows { true })
  }

  @Test
  fun corruptAttendanceDatabaseIsQuarantinedAndAFreshOneOpens() {
    val path = context.getDatabasePath(AttendanceCoreDatabaseHelper.DB_NAME).apply { parentFile!!.mkdirs() }
    // 8192 bytes of 0x5a are not a SQLite file, so opening must treat it as corrupt.
    path.writeBytes(ByteArray(8192) { 0x5a })
    assertEquals(21, AttendanceCoreDatabaseHelper.getInstance(context).writableDatabase.version)
    // The damaged file is renamed with a .corrupt. suffix; names containing a dash are excluded so
    // a -wal or -journal companion would not match.
    val moved = path.parentFile!!.listFiles()!!.single { it.name.startsWith("${path.name}.corrupt.") && !it.name.contains("-") }
    // The moved file keeps its original bytes, and the quarantine counter in shared preferences
    // reads 1.
    assertTrue(moved.readBytes().all { it == 0x5a.toByte() })
    val prefs = context.getSharedPreferences(AttendanceCoreCorruptionHandler.QUARANTINE_PREFS, Context.MODE_PRIVATE)
    assertEquals(1, prefs.getInt(AttendanceCoreCorruptionHandler.KEY_QUARANTINE_COUNT, 0))
  }
}
