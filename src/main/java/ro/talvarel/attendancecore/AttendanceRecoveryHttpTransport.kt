/*
 * Sends recovery calls over HTTP with hard limits on size and time. action posts a JSON envelope
 * that names an allowed action to the one fixed backend, reads a capped reply and returns its
 * "value" object only when the reply's status is success. put streams a pack body to an upload URL
 * with caller-supplied headers and returns the raw status code. Both methods share one daemon
 * scheduler thread that disconnects a connection 20 seconds after it opens, and both cancel that
 * task and disconnect in finally.
 */
package ro.talvarel.attendancecore

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object AttendanceRecoveryHttpTransport : AttendanceRecoveryTransport {
    /**
     * The only backend URL that action accepts, compared by exact string equality.
     */
    const val BACKEND_URL = "https://recovery-backend.example"

    // Enforces an overall deadline on each request by disconnecting it.
    private val timeouts = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "attendance-recovery-http-timeout").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

    /**
     * backendUrl must equal BACKEND_URL character for character, so even a trailing slash is
     * rejected before any connection opens.
     */
    override fun action(backendUrl: String, name: String, input: String): String {
        if (backendUrl != BACKEND_URL)
            throw IllegalArgumentException("recovery_backend_forbidden")
        requireActionName(name)
        // input must parse as a JSON object; JSONObject(input) throws otherwise, before any
        // network work starts.
        val request = JSONObject(mapOf("path" to name, "args" to JSONObject(input), "format" to "json")).toString()
        val requestBytes = request.toByteArray(Charsets.UTF_8)
        // The 16 KiB cap counts UTF-8 bytes, not characters, so multi-byte text reaches it sooner.
        if (requestBytes.size > 16 * 1024)
            throw IllegalStateException("recovery_request_too_large")
        val connection = URI("$backendUrl/api/action").toURL().openConnection() as HttpURLConnection
        // connectTimeout and readTimeout each bound only one phase, and the read timeout resets on
        // every byte. This task caps the whole exchange at 20 seconds even when a server trickles
        // data.
        val timeout = timeouts.schedule({ connection.disconnect() }, 20, TimeUnit.SECONDS)
        try {
            // With redirects off, a 3xx reply fails the non-200 check below instead of being
            // followed elsewhere.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(requestBytes.size)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(requestBytes) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IllegalStateException("recovery_network_unavailable")
            val response = connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // The check runs before each write, so the buffer never grows past 65,536
                    // bytes: 63,488 buffered plus a 4,096-byte read makes 67,584 and throws.
                    if (out.size() + read > 65_536)
                        throw IllegalStateException("recovery_response_too_large")
                    out.write(chunk, 0, read)
                }
                out.toByteArray()
            }.toString(Charsets.UTF_8)
            val rendered = JSONObject(response)
            // optString gives an empty string for a missing status, so a reply with no status is
            // refused too.
            if (rendered.optString("status") != "success")
                throw IllegalStateException("recovery_remote_refused")
            return rendered.getJSONObject("value").toString()
        } finally {
            // removeOnCancelPolicy drops the cancelled task from the queue, so finished requests
            // leave no pending disconnects behind.
            timeout.cancel(false)
            connection.disconnect()
        }
    }

    /**
     * Exact-match allowlist of action paths, also usable by callers to check a name before calling
     * action.
     */
    fun requireActionName(name: String) {
        if (name !in listOf(
                "attendanceRecoveryStorage:beginUpload",
                "attendanceRecoveryStorage:finishUpload",
                "attendanceRecoveryPointStorage:verifyPoint",
                "attendanceRecoveryPointStorage:verifyInstallPoint",
                "attendanceRecoveryPointStorage:readInstallManifestPage",
                "attendanceRecoveryReplacementStorage:verifyReplacement",
            )) throw IllegalArgumentException("recovery_action_forbidden")
    }

    override fun put(url: String, headers: String, bytes: ByteArray): Int {
        AttendanceRecoveryUpload.requireUploadUrl(url)
        // A zero-length body falls outside 1..MAX_PACK_BYTES and is rejected with the same error
        // as an oversized one.
        if (bytes.size !in 1..AttendanceRecoveryPack.MAX_PACK_BYTES)
            throw IllegalArgumentException("recovery_pack_too_large")
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        val timeout = timeouts.schedule({ connection.disconnect() }, 20, TimeUnit.SECONDS)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(bytes.size)
            // Headers arrive as a JSON array of {name, value} objects.
            val signed = JSONArray(headers)
            for (index in 0 until signed.length()) {
                val item = signed.getJSONObject(index)
                // getString throws when an entry lacks name or value, and setRequestProperty
                // replaces earlier values, so a repeated header name keeps its last value.
                connection.setRequestProperty(item.getString("name"), item.getString("value"))
            }
            connection.outputStream.use { it.write(bytes) }
            // Any status is returned as-is, non-2xx included; judging success is left to the
            // caller.
            return connection.responseCode
        } finally {
            timeout.cancel(false)
            connection.disconnect()
        }
    }
}
