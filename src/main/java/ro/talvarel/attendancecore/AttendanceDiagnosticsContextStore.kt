/*
 * Persists one flat diagnostics context map as a single JSON string in private SharedPreferences,
 * and every write replaces the whole map. setContext turns values into JSON scalars and getContext
 * parses them back. Both boot-session methods build a runtime-session payload and store it through
 * setContext. startNewBootRuntimeSession always creates a fresh id and drops earlier keys.
 * ensureBootRuntimeSession reuses the stored id and startedAt and keeps any extra stored keys.
 */
package ro.talvarel.attendancecore

import android.content.Context

import kotlin.random.Random

import org.json.JSONObject

object AttendanceDiagnosticsContextStore {
    private const val PREFS_NAME = "attendance_diagnostics_context_store"
    private const val KEY_CONTEXT_JSON = "context_json"

    /**
     * Produces ids like "runtime_<millis>_<n>", where nextInt(100000, 1_000_000) gives n in
     * 100000..999999, so the suffix always has six digits.
     */
    private fun generateSessionId(prefix: String): String {
        val timestamp = System.currentTimeMillis()
        val random = Random.nextInt(100000, 1_000_000)
        return "${prefix}_${timestamp}_$random"
    }

    fun setContext(
        context: Context,
        payload: Map<String, Any?>
    ) {
        val json = JSONObject()
        // Null becomes JSONObject.NULL so the key survives the round trip. Lists, maps and other
        // objects are stored as their toString text and read back as plain strings.
        payload.forEach { (key, value) ->
            when (value) {
                null -> json.put(key, JSONObject.NULL)
                is String, is Number, is Boolean -> json.put(key, value)
                else -> json.put(key, value.toString())
            }
        }
        // apply() writes asynchronously and overwrites the whole previous context.
        prefs(context).edit().putString(KEY_CONTEXT_JSON, json.toString()).apply()
    }

    fun getContext(
        context: Context
    ): Map<String, Any?>? {
        val raw = prefs(context).getString(KEY_CONTEXT_JSON, null) ?: return null
        return try {
            // Unparseable stored JSON yields null, the same as when nothing is stored.
            jsonObjectToMap(JSONObject(raw))
        } catch (_: Throwable) {
            null
        }
    }

    fun clear(
        context: Context
    ) {
        prefs(context).edit().remove(KEY_CONTEXT_JSON).apply()
    }

    fun startNewBootRuntimeSession(
        context: Context
    ): Map<String, Any?> {
        val runtimeSessionId = generateSessionId("runtime")
        val nowMs = System.currentTimeMillis()
        // All three session-id keys get the same id, and the run, block, row and scenario keys are
        // reset to null. expiresAt is now plus 8 × 60 × 60 × 1000 = 28,800,000 ms, which is eight
        // hours.
        val payload = mutableMapOf<String, Any?>(
            "bootSessionId" to runtimeSessionId,
            "runtimeSessionId" to runtimeSessionId,
            "activeSessionId" to runtimeSessionId,
            "activeSessionType" to "runtime_window",
            "parentSessionId" to null,
            "trigger" to "app_boot",
            "runId" to null,
            "blockId" to null,
            "rowId" to null,
            "scenarioId" to null,
            "startedAt" to nowMs,
            "lastTouchedAt" to nowMs,
            "expiresAt" to (nowMs + 8L * 60L * 60L * 1000L)
        )
        setContext(context, payload)
        return payload
    }

    fun ensureBootRuntimeSession(
        context: Context
    ): Map<String, Any?> {
        val existing = getContext(context)
        // Reuses the stored id when present and non-blank; toString accepts whatever type was read
        // back.
        val runtimeSessionId = existing?.get("runtimeSessionId")?.toString()?.takeIf { it.isNotBlank() }
            ?: generateSessionId("runtime")
        val nowMs = System.currentTimeMillis()
        // startedAt keeps the first stored value, while lastTouchedAt and expiresAt move forward
        // on every call.
        val payload = mutableMapOf<String, Any?>(
            "bootSessionId" to runtimeSessionId,
            "runtimeSessionId" to runtimeSessionId,
            "activeSessionId" to runtimeSessionId,
            "activeSessionType" to "runtime_window",
            "parentSessionId" to null,
            "trigger" to "app_boot",
            "startedAt" to (existing?.get("startedAt") ?: nowMs),
            "lastTouchedAt" to nowMs,
            "expiresAt" to (nowMs + 8L * 60L * 60L * 1000L)
        )
        // Stored keys that the payload lacks, such as runId, are carried over, and keys set above
        // take precedence.
        existing?.forEach { (key, value) ->
            if (!payload.containsKey(key)) payload[key] = value
        }
        setContext(context, payload)
        return payload
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Turns JSON null back into Kotlin null. Numbers come back as whatever type org.json
            // parsed, which may differ from the type written.
            map[key] = json.opt(key).takeUnless { it == JSONObject.NULL }
        }
        return map
    }
}
