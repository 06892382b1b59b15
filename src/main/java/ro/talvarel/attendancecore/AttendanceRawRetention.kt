package ro.talvarel.attendancecore

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * The raw-evidence retention rule in one place. Evidence is stamped at capture with an envelope
 * (version, capture elapsed time, expiry 30 days on from the trusted clock); an envelope is fresh
 * (readable), held (neither readable nor deletable, when no clock basis can judge it) or expired.
 * The SQL forms decide exactly as the map forms do.
 */
object AttendanceRawRetention {
  data class Clock(val trustedNowUtc: Long?, val elapsedMs: Long)

  data class Sql(val text: String, val args: List<String>)

  private enum class State { FRESH, HELD, EXPIRED }

  private const val VERSION = 1L
  internal const val PERIOD_MS = 2_592_000_000L
  private const val EXPIRED_REASON = "raw_retention_expired"
  private val STAMP_KEYS = listOf("rawRetentionVersion", "rawExpiresAtUtc", "rawCaptureElapsedMs")
  private val COLUMNS = mapOf(
    "rawRetentionVersion" to "raw_retention_version",
    "rawExpiresAtUtc" to "raw_expires_at_utc",
    "rawCaptureElapsedMs" to "raw_capture_elapsed_ms",
    "rawRetiredReason" to "raw_retired_reason",
    "rawRetiredAtUtc" to "raw_retired_at_utc",
  )

  /** Adds the missing retention columns; a missing table is left alone. Safe to repeat. */
  fun addColumns(db: SQLiteDatabase, table: String) {
    val present = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
      buildSet { while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow("name"))) }
    }
    if (present.isEmpty()) return
    COLUMNS.values.filter { it !in present }.forEach { column ->
      db.execSQL("ALTER TABLE $table ADD COLUMN $column ${if (column == "raw_retired_reason") "TEXT" else "INTEGER"}")
    }
  }

  /** A capture time outside 0..now (another boot, or absent) is taken as now. */
  fun capture(clock: Clock, capturedElapsedMs: Long?): Map<String, Any?> {
    val captured = capturedElapsedMs?.takeIf { it in 0..clock.elapsedMs } ?: clock.elapsedMs
    return mapOf(
      "rawRetentionVersion" to VERSION,
      "rawExpiresAtUtc" to clock.trustedNowUtc?.let { it - (clock.elapsedMs - captured) + PERIOD_MS },
      "rawCaptureElapsedMs" to captured,
    )
  }

  /** The stamp keys of a retained source, each present (null when absent); empty if unretained. */
  fun envelope(source: Map<String, Any?>): Map<String, Any?> =
    if (source["rawRetentionVersion"] == null) emptyMap() else STAMP_KEYS.associateWith { source[it] }

  fun put(values: ContentValues, envelope: Map<String, Any?>) {
    COLUMNS.forEach { (key, column) ->
      when (val value = envelope[key]) {
        null -> Unit
        is Number -> whole(value)?.let { values.put(column, it) } ?: values.put(column, value.toDouble())
        else -> values.put(column, value.toString())
      }
    }
  }

  fun read(cursor: Cursor): Map<String, Any?> = buildMap {
    COLUMNS.forEach { (key, column) ->
      val index = cursor.getColumnIndex(column)
      if (index < 0 || cursor.isNull(index)) return@forEach
      put(key, when (cursor.getType(index)) {
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        else -> cursor.getString(index)
      })
    }
  }

  fun readable(source: Map<String, Any?>, clock: Clock): Boolean = state(source, clock) == State.FRESH

  fun expired(source: Map<String, Any?>, clock: Clock): Boolean = state(source, clock) == State.EXPIRED

  /**
   * For evidence from outside: readable, and a retained envelope must be well formed and may not
   * reach past what a capture now would allow.
   */
  fun copyAllowed(source: Map<String, Any?>, clock: Clock): Boolean {
    if (!readable(source, clock)) return false
    if (source["rawRetentionVersion"] == null) return true
    val captured = source["rawCaptureElapsedMs"]
    val expires = source["rawExpiresAtUtc"]
    return whole(source["rawRetentionVersion"]) == VERSION &&
      (captured == null || whole(captured)?.let { it in 0..clock.elapsedMs } == true) &&
      (expires == null || whole(expires)?.let { it > 0 && (clock.trustedNowUtc == null || it <= clock.trustedNowUtc + PERIOD_MS) } == true)
  }

  /** The source when it may go into the target: readable, and not dated data into an undated record. */
  fun copyLocation(location: Map<String, Any?>, target: Map<String, Any?>, clock: Clock): Map<String, Any?>? =
    location.takeIf {
      it.isNotEmpty() && readable(it, clock) &&
        !(it["rawRetentionVersion"] != null && target["rawRetentionVersion"] == null)
    }

  /** The narrowest envelope of the retained sources: the earliest expiry and capture. */
  fun earliest(vararg sources: Map<String, Any?>): Map<String, Any?> {
    val retained = sources.filter { it["rawRetentionVersion"] != null }
    if (retained.isEmpty()) return emptyMap()
    return mapOf(
      "rawRetentionVersion" to VERSION,
      "rawExpiresAtUtc" to retained.mapNotNull { whole(it["rawExpiresAtUtc"]) }.minOrNull(),
      "rawCaptureElapsedMs" to retained.mapNotNull { whole(it["rawCaptureElapsedMs"]) }.minOrNull(),
    )
  }

  /** The retirement markers; an already retired source keeps its reason and time. */
  fun retired(source: Map<String, Any?>, clock: Clock): Map<String, Any?> {
    val reason = source["rawRetiredReason"]
    return envelope(source) + mapOf(
      "rawRetiredReason" to (reason ?: EXPIRED_REASON),
      "rawRetiredAtUtc" to if (reason != null) source["rawRetiredAtUtc"] else clock.trustedNowUtc,
    )
  }

  fun visibleSql(clock: Clock): Sql {
    val byExpiry = expirySql(clock, "<=")
    val byCapture = captureSql(clock, "<=")
    val freshExpiry = expirySql(clock, ">")
    val freshCapture = captureSql(clock, ">")
    return Sql(
      "(raw_retired_reason IS NULL AND (raw_retention_version IS NULL OR (raw_retention_version = 1 AND " +
        "NOT ${byExpiry.text} AND NOT ${byCapture.text} AND (${freshExpiry.text} OR ${freshCapture.text}))))",
      byExpiry.args + byCapture.args + freshExpiry.args + freshCapture.args,
    )
  }

  fun expiredSql(clock: Clock): Sql {
    val byExpiry = expirySql(clock, "<=")
    val byCapture = captureSql(clock, "<=")
    return Sql(
      "(raw_retired_reason IS NOT NULL OR (raw_retention_version = 1 AND (${byExpiry.text} OR ${byCapture.text})))",
      byExpiry.args + byCapture.args,
    )
  }

  private fun expirySql(clock: Clock, op: String): Sql =
    if (clock.trustedNowUtc == null) Sql("0", emptyList()) else
      Sql("(raw_expires_at_utc IS NOT NULL AND raw_expires_at_utc $op ?)", listOf(clock.trustedNowUtc.toString()))

  private fun captureSql(clock: Clock, op: String): Sql = Sql(
    "(raw_capture_elapsed_ms IS NOT NULL AND raw_capture_elapsed_ms BETWEEN 0 AND ? AND raw_capture_elapsed_ms $op ?)",
    listOf(clock.elapsedMs.toString(), (clock.elapsedMs - PERIOD_MS).toString()),
  )

  private fun state(source: Map<String, Any?>, clock: Clock): State {
    if (source["rawRetiredReason"] != null) return State.EXPIRED
    val version = source["rawRetentionVersion"] ?: return State.FRESH
    if (whole(version) != VERSION) return State.HELD
    var fresh = false
    val expires = whole(source["rawExpiresAtUtc"])
    if (expires != null && clock.trustedNowUtc != null) {
      if (expires <= clock.trustedNowUtc) return State.EXPIRED
      fresh = true
    }
    val captured = whole(source["rawCaptureElapsedMs"])
    if (captured != null && captured in 0..clock.elapsedMs) {
      if (captured <= clock.elapsedMs - PERIOD_MS) return State.EXPIRED
      fresh = true
    }
    return if (fresh) State.FRESH else State.HELD
  }

  /** A whole number as Long (JSON from JavaScript gives Doubles); anything else is null. */
  private fun whole(value: Any?): Long? = when (value) {
    is Long -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Double, is Float -> value.toDouble().takeIf { it % 1.0 == 0.0 && Math.abs(it) < 9.007199254740992E15 }?.toLong()
    else -> null
  }
}
