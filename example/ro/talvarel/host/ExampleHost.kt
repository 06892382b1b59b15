package ro.talvarel.host

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import com.facebook.react.HeadlessJsTaskService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.talvarel.attendancecore.ActivityRecognitionCoreModule
import ro.talvarel.attendancecore.AttendanceCoreModule
import ro.talvarel.attendancecore.AttendanceSyncHeadlessService
import ro.talvarel.documentpdf.DocumentPdfModule
import standin.keystore.AndroidKeyStoreStandIn

/**
 * The example host: the JavaScript side's part under Robolectric. It reads a command file (one
 * JSON object a line: module, function, args) named by the system property example.commands,
 * calls each function through the Expo stand-in and prints each result, rejection or event as
 * one JSON line. "${filesDir}" and "${cacheDir}" in string arguments stand for the app's folders,
 * "${samplePdfSha256}" and "${samplePdfBytes}" for the sample PDF it writes to filesDir/sample.pdf
 * (see DocumentPdfHost), and "${name}" for a field of an earlier result, such as ${sessionId}.
 * A string that is one placeholder takes the value as it is, a number staying a number;
 * "${rows.diagnosticId}" stands for that field of each map in an earlier result's list "rows", and
 * "${now}", "${now-3600000}", "${now+3600000}" for the time in milliseconds, shifted as written.
 * A module's synchronous functions are called as such; "addListener" and "removeListener" with an
 * event name are JavaScript's first listener and its last one gone (the module starts or stops
 * observing), and events are printed as they arrive.
 * For AttendanceCoreModule the host does the device's and the OS's part (see AttendanceHost): the
 * pseudo-module "Host" gives a GPS fix (Host.simulateLocation(latitude, longitude)) and runs a
 * unique work once its constraints hold (Host.runWork(name)); the headless sync task, JavaScript's
 * part, prints its start and answers through AttendanceCoreModule.completeSyncWork(workId, "success").
 * The recovery backend stand-in runs on loopback for the whole run (see RecoveryBackendHost);
 * the command RecoveryBackend.grant(companyId, workerId) does the attendance backend's part and
 * gives the recovery grant as ${recoveryGrant}.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val context = ApplicationProvider.getApplicationContext<Application>()
    AndroidKeyStoreStandIn.install()
    val host = ModuleHost(context)
    host.appContext.eventListener = { module, name, body ->
      println(JSONObject(mapOf("event" to name, "module" to module, "body" to json(body))))
    }
    host.install(DocumentPdfModule(), AttendanceCoreModule(), ActivityRecognitionCoreModule())
    DocumentPdfHost.startService(context)
    // After the DocumentPdf service's isolated uid is taken, so permissions go to the uid now in use.
    host.appContext.currentActivity = AttendanceHost.start(context)
    val (sampleSha256, sampleBytes) = DocumentPdfHost.writeSamplePdf(File(context.filesDir, "sample.pdf"))
    val placeholders = mutableMapOf<String, Any>(
      "\${filesDir}" to context.filesDir.path,
      "\${cacheDir}" to context.cacheDir.path,
      "\${samplePdfSha256}" to sampleSha256,
      "\${samplePdfBytes}" to sampleBytes.toDouble()
    )
    val recovery = RecoveryBackendHost.start()
    val commands = File(checkNotNull(System.getProperty("example.commands")) { "set -Dexample.commands=FILE" })
    fun run(module: String, function: String, rawArgs: List<*>) {
      val at = System.currentTimeMillis().toDouble()
      val args = rawArgs.map { substitute(it, placeholders, at) }
      val call = "$module.$function"
      val outcome = try {
        val result = when {
          call == "RecoveryBackend.grant" -> mapOf("recoveryGrant" to RecoveryBackendHost.grant(recovery, args[0] as String, args[1] as String))
          call == "Host.simulateLocation" -> AttendanceHost.simulateLocation(context, args[0] as Double, args[1] as Double)
          call == "Host.runWork" -> AttendanceHost.runWork(context, args[0] as String)
          function == "addListener" || function == "removeListener" -> host.observe(module, args[0] as String, function == "addListener")
          function in host.appContext.module(module).syncFunctionNames -> host.callSync(module, function, *args.toTypedArray())
          else -> host.call(module, function, *args.toTypedArray())
        }
        // A JSON object given back as text is read as JavaScript would parse it.
        val fields = result as? Map<*, *> ?: (result as? String)?.let { runCatching { plain(JSONObject(it)) as Map<*, *> }.getOrNull() }
        fields?.forEach { (name, value) ->
          if (value != null) placeholders["\${$name}"] = (value as? Number)?.toDouble() ?: value
          (value as? List<*>)?.filterIsInstance<Map<*, *>>()?.firstOrNull()?.keys?.forEach { key ->
            placeholders["\${$name.$key}"] = (value as List<*>).map { (it as? Map<*, *>)?.get(key) }
          }
        }
        mapOf("call" to call, "result" to json(result))
      } catch (rejection: Rejection) {
        mapOf("call" to call, "rejected" to rejection.message)
      }
      println(JSONObject(outcome))
    }
    HeadlessJsTaskService.tasks[AttendanceSyncHeadlessService.TASK_NAME] = { task, finish ->
      println(JSONObject(mapOf("event" to task.taskKey, "module" to "HeadlessJsTask", "body" to json(task.data.toHashMap()))))
      run("AttendanceCoreModule", "completeSyncWork", listOf(task.data.toHashMap()["workId"], "success"))
      finish()
    }
    commands.readLines().filter { it.isNotBlank() }.forEach { line ->
      val command = JSONObject(line)
      run(command.getString("module"), command.getString("function"), plain(command.optJSONArray("args") ?: JSONArray()) as List<*>)
    }
    host.appContext.destroy()
    RecoveryBackendHost.stop(recovery)
  }

  private val now = Regex("""\$\{now([+-]\d+)?\}""")

  private fun substitute(value: Any?, placeholders: Map<String, Any>, at: Double): Any? = when (value) {
    is String -> now.matchEntire(value)?.let { at + (it.groupValues[1].toDoubleOrNull() ?: 0.0) }
      ?: placeholders[value] ?: placeholders.entries.fold(value) { text, (name, with) -> text.replace(name, with.toString()) }
    is List<*> -> value.map { substitute(it, placeholders, at) }
    is Map<*, *> -> value.mapValues { substitute(it.value, placeholders, at) }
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
