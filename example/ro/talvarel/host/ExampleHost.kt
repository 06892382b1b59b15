package ro.talvarel.host

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.talvarel.documentpdf.DocumentPdfModule
import standin.keystore.AndroidKeyStoreStandIn

/**
 * The example host: the JavaScript side's part under Robolectric. It reads a command file (one
 * JSON object a line: module, function, args) named by the system property example.commands,
 * calls each function through the Expo stand-in and prints each result, rejection or event as
 * one JSON line. "${filesDir}" and "${cacheDir}" in string arguments stand for the app's folders.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    AndroidKeyStoreStandIn.install()
    val host = ModuleHost(context)
    host.appContext.eventListener = { module, name, body ->
      println(JSONObject(mapOf("event" to name, "module" to module, "body" to json(body))))
    }
    host.install(DocumentPdfModule())
    val commands = File(checkNotNull(System.getProperty("example.commands")) { "set -Dexample.commands=FILE" })
    commands.readLines().filter { it.isNotBlank() }.forEach { line ->
      val command = JSONObject(line)
      val args = plain(command.optJSONArray("args") ?: JSONArray()) as List<*>
      val call = "${command.getString("module")}.${command.getString("function")}"
      val outcome = try {
        mapOf("call" to call, "result" to json(host.call(command.getString("module"), command.getString("function"), *args.map { folders(it, context) }.toTypedArray())))
      } catch (rejection: Rejection) {
        mapOf("call" to call, "rejected" to rejection.message)
      }
      println(JSONObject(outcome))
    }
    host.appContext.destroy()
  }

  private fun folders(value: Any?, context: Context): Any? = when (value) {
    is String -> value.replace("\${filesDir}", context.filesDir.path).replace("\${cacheDir}", context.cacheDir.path)
    is List<*> -> value.map { folders(it, context) }
    is Map<*, *> -> value.mapValues { folders(it.value, context) }
    else -> value
  }

  /** JSON as JavaScript hands it over: every number a Double, objects maps, arrays lists. */
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }

  private fun json(value: Any?): Any? = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), json(v)) } }
    is Iterable<*> -> JSONArray().apply { value.forEach { put(json(it)) } }
    is Unit -> JSONObject.NULL
    else -> value
  }
}
