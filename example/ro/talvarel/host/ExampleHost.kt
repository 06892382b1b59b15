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
 * one JSON line. "${filesDir}" and "${cacheDir}" in string arguments stand for the app's folders,
 * "${samplePdfSha256}" and "${samplePdfBytes}" for the sample PDF it writes to filesDir/sample.pdf
 * (see DocumentPdfHost), and "${name}" for a field of an earlier result, such as ${sessionId}.
 * A string that is one placeholder takes the value as it is, a number staying a number.
 * The recovery backend stand-in runs on loopback for the whole run (see RecoveryBackendHost);
 * the command RecoveryBackend.grant(companyId, workerId) does the attendance backend's part and
 * gives the recovery grant as ${recoveryGrant}.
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
    DocumentPdfHost.startService(context)
    val (sampleSha256, sampleBytes) = DocumentPdfHost.writeSamplePdf(File(context.filesDir, "sample.pdf"))
    val placeholders = mutableMapOf<String, Any>(
      "\${filesDir}" to context.filesDir.path,
      "\${cacheDir}" to context.cacheDir.path,
      "\${samplePdfSha256}" to sampleSha256,
      "\${samplePdfBytes}" to sampleBytes.toDouble()
    )
    val recovery = RecoveryBackendHost.start()
    val commands = File(checkNotNull(System.getProperty("example.commands")) { "set -Dexample.commands=FILE" })
    commands.readLines().filter { it.isNotBlank() }.forEach { line ->
      val command = JSONObject(line)
      val args = plain(command.optJSONArray("args") ?: JSONArray()) as List<*>
      val call = "${command.getString("module")}.${command.getString("function")}"
      val outcome = try {
        val result = if (call == "RecoveryBackend.grant") mapOf("recoveryGrant" to RecoveryBackendHost.grant(recovery, args[0] as String, args[1] as String))
          else host.call(command.getString("module"), command.getString("function"), *args.map { substitute(it, placeholders) }.toTypedArray())
        (result as? Map<*, *>)?.forEach { (name, value) -> if (value != null) placeholders["\${$name}"] = (value as? Number)?.toDouble() ?: value }
        mapOf("call" to call, "result" to json(result))
      } catch (rejection: Rejection) {
        mapOf("call" to call, "rejected" to rejection.message)
      }
      println(JSONObject(outcome))
    }
    host.appContext.destroy()
    RecoveryBackendHost.stop(recovery)
  }

  private fun substitute(value: Any?, placeholders: Map<String, Any>): Any? = when (value) {
    is String -> placeholders[value] ?: placeholders.entries.fold(value) { text, (name, with) -> text.replace(name, with.toString()) }
    is List<*> -> value.map { substitute(it, placeholders) }
    is Map<*, *> -> value.mapValues { substitute(it.value, placeholders) }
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
