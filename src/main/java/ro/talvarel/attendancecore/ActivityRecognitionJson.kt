package ro.talvarel.attendancecore

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON text to plain Kotlin values and back, recursively: objects become maps, arrays lists and
 * JSON null null. AppIntentDiagnosticsStore reads its lines through parseJsonMap too.
 */
internal object ActivityRecognitionJson {
  /** Any root value; null, blank or malformed text gives null. */
  fun parseJson(raw: String?): Any? {
    if (raw.isNullOrBlank()) return null
    return try {
      // Wrapped in an array so the root value is converted like any element.
      jsonToList(JSONArray().put(JSONTokener(raw).nextValue())).single()
    } catch (_: JSONException) {
      null
    }
  }

  /** Null or blank gives an empty map; text that is not a JSON object throws JSONException. */
  fun parseJsonMap(raw: String?): Map<String, Any?> =
    if (raw.isNullOrBlank()) emptyMap() else jsonToMap(JSONObject(raw))

  fun mapToJson(map: Map<String, Any?>): JSONObject =
    JSONObject().apply { map.forEach { (key, value) -> put(key, toJson(value)) } }

  fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray, is Number, is Boolean, is String -> value
    is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), toJson(item)) } }
    is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
    is Array<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
    else -> value.toString()
  }

  private fun jsonToMap(json: JSONObject): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val value = json.opt(key)
      out[key] = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> jsonToList(value)
        else -> value
      }
    }
    return out
  }

  private fun jsonToList(array: JSONArray): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until array.length()) {
      val value = array.opt(i)
      out.add(
        when (value) {
          JSONObject.NULL -> null
          is JSONObject -> jsonToMap(value)
          is JSONArray -> jsonToList(value)
          else -> value
        }
      )
    }
    return out
  }
}
