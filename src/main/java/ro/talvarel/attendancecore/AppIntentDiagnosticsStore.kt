/*
 * Records app and bridge lifecycle events as one JSON object per line in a diagnostics file under
 * the app's files directory. The two record methods build a row from the intent, the extras and
 * the runtime session context. They hand it to a single background thread that appends it and,
 * every twelfth write, trims the file to its newest 200 lines. flush and getRecentEvents queue a
 * compaction behind pending appends and wait a bounded time for it before rows are read back.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.content.Intent
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Append-only diagnostics for Activity/Intent/Bridge lifecycle.
 * Write errors are swallowed, and the log file is auto-compacted.
 */
object AppIntentDiagnosticsStore {
  private const val FILE_NAME = "app-intent-events-v1.jsonl"
  private const val MAX_LINES = 200
  private const val COMPACT_EVERY_WRITES = 12

  /**
   * One thread runs every append and compaction, so rows land in call order and the file is never
   * rewritten while another task appends.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * Written only on the executor thread, and reset to zero only after a compaction succeeds or
   * finds no file.
   */
  @Volatile
  private var writeCountSinceCompact: Int = 0

  fun recordIntentLifecycle(
    context: Context,
    event: String,
    intent: Intent?,
    extras: Map<String, Any?> = emptyMap(),
    resetRuntimeSession: Boolean = false
  ) {
    // A reset starts the new session first, so this row already carries the new session ids.
    val runtimeCtx = if (resetRuntimeSession) {
      AttendanceDiagnosticsContextStore.startNewBootRuntimeSession(context)
    } else {
      AttendanceDiagnosticsContextStore.ensureBootRuntimeSession(context)
    }

    val uri = intent?.data
    // scenarioId wins, and qa_scenario is read only when scenarioId is absent from the data URI.
    val scenario = uri?.getQueryParameter("scenarioId") ?: uri?.getQueryParameter("qa_scenario")
    val map = mutableMapOf<String, Any?>(
      "event" to event,
      "ts" to System.currentTimeMillis(),
      "action" to intent?.action,
      "data" to uri?.toString(),
      "flags" to intent?.flags,
      "taskRoot" to extras["taskRoot"],
      "bridgeReady" to extras["bridgeReady"],
      "handoffStatus" to extras["handoffStatus"],
      "runId" to uri?.getQueryParameter("runId"),
      "scenarioId" to scenario,
      "sessionId" to runtimeCtx["activeSessionId"],
      "runtimeSessionId" to runtimeCtx["runtimeSessionId"],
      "activeSessionType" to runtimeCtx["activeSessionType"]
    )

    // Extras are copied after the built fields, so an extra with the same key replaces the built
    // value.
    extras.forEach { (k, v) -> map[k] = v }
    enqueueAppend(context, map)
  }

  fun recordBridgeEvent(
    context: Context,
    event: String,
    extras: Map<String, Any?> = emptyMap()
  ) {
    val runtimeCtx = AttendanceDiagnosticsContextStore.getContext(context)
      ?: AttendanceDiagnosticsContextStore.ensureBootRuntimeSession(context)

    val map = mutableMapOf<String, Any?>(
      "event" to event,
      "ts" to System.currentTimeMillis(),
      "bridgeReady" to true,
      "handoffStatus" to "available",
      "runId" to runtimeCtx["runId"],
      "scenarioId" to runtimeCtx["scenarioId"],
      "sessionId" to runtimeCtx["activeSessionId"],
      "runtimeSessionId" to runtimeCtx["runtimeSessionId"],
      "activeSessionType" to runtimeCtx["activeSessionType"]
    )
    // Any extra named bridgeReady or handoffStatus overrides the fixed values above.
    extras.forEach { (k, v) -> map[k] = v }
    enqueueAppend(context, map)
  }

  private fun enqueueAppend(context: Context, payload: Map<String, Any?>) {
    // Only the application context is captured, so the queued task holds no Activity.
    val appCtx = context.applicationContext
    executor.execute {
      appendInternal(appCtx, payload)
    }
  }

  private fun appendInternal(context: Context, payload: Map<String, Any?>) {
    try {
      val dir = File(context.applicationContext.filesDir, "diagnostics")
      dir.mkdirs()
      val file = File(dir, FILE_NAME)
      file.appendText(mapToJson(payload).toString() + "\n")

      writeCountSinceCompact += 1
      // With a limit of 12, compaction runs on every twelfth write, so the file can reach 212 rows
      // (200 kept plus 12 new) just before a trim.
      if (writeCountSinceCompact >= COMPACT_EVERY_WRITES) {
        compactFile(file)
      }
    } catch (_: Throwable) {
      // swallow by design
    }
  }

  private fun compactFile(file: File) {
    try {
      if (!file.exists()) {
        writeCountSinceCompact = 0
        return
      }
      // Whitespace is trimmed and blank lines dropped, then for example 230 rows become the last
      // 200.
      val lines = file.readLines()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .takeLast(MAX_LINES)

      // Written beside the log and renamed over it, so a reader sees the old or the new file whole.
      val compacted = File(file.parentFile, "$FILE_NAME.tmp")
      // A trailing newline is added only when rows remain, so the next append starts on its own
      // line and an empty log stays empty.
      compacted.writeText(
        lines.joinToString(
          separator = "\n",
          postfix = if (lines.isEmpty()) "" else "\n"
        )
      )
      // If the rename fails, check throws and the catch swallows it, but the counter stays high,
      // so the next append retries compaction.
      check(compacted.renameTo(file))
      writeCountSinceCompact = 0
    } catch (_: Throwable) {
      // swallow by design
    }
  }

  fun flush(context: Context) {
    try {
      val appCtx = context.applicationContext
      // Flush barrier with bounded wait so the caller thread isn't blocked for long.
      val future = executor.submit(Callable {
        val file = File(File(appCtx.filesDir, "diagnostics"), FILE_NAME)
        compactFile(file)
      })
      // On timeout the queued task still runs later, the exception is swallowed and callers read
      // the file as it stands.
      future.get(1500L, TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
      // swallow by design
    }
  }

  fun getRecentEvents(context: Context, limit: Int = 50, runId: String? = null): List<Map<String, Any?>> {
    flush(context)
    return try {
      val file = File(File(context.applicationContext.filesDir, "diagnostics"), FILE_NAME)
      if (!file.exists()) return emptyList()
      // Unparseable lines are dropped, and a non-blank runId keeps only rows whose runId or
      // sessionId equals it. A limit of 0 or less still returns up to one row.
      file.readLines()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .mapNotNull { lineToMap(it) }
        .filter { row ->
          if (runId.isNullOrBlank()) true
          else row["runId"]?.toString() == runId || row["sessionId"]?.toString() == runId
        }
        .takeLast(limit.coerceAtLeast(1))
    } catch (_: Throwable) {
      emptyList()
    }
  }

  private fun mapToJson(payload: Map<String, Any?>): JSONObject {
    val obj = JSONObject()
    payload.forEach { (k, v) ->
      when (v) {
        // Null is stored as JSONObject.NULL so the key stays in the line, and values other than
        // strings, numbers and booleans are stored as their toString text.
        null -> obj.put(k, JSONObject.NULL)
        is String, is Number, is Boolean -> obj.put(k, v)
        else -> obj.put(k, v.toString())
      }
    }
    return obj
  }

  private fun lineToMap(raw: String): Map<String, Any?>? {
    return try {
      ActivityRecognitionJson.parseJsonMap(raw)
    } catch (_: Throwable) {
      null
    }
  }
}
