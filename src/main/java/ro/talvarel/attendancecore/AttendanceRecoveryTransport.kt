/*
 * Declares the network calls the recovery code relies on: a named backend action taking and
 * returning strings, and a byte upload returning an Int.
 */
package ro.talvarel.attendancecore

import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONException

interface AttendanceRecoveryTransport {
  @Throws(IOException::class, URISyntaxException::class, JSONException::class)
  fun action(backendUrl: String, name: String, input: String): String

  @Throws(IOException::class, URISyntaxException::class, JSONException::class)
  fun put(url: String, headers: String, bytes: ByteArray): Int
}
