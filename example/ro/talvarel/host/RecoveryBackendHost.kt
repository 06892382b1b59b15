package ro.talvarel.host

import ro.talvarel.attendancecore.AttendanceOperationIntegrity
import ro.talvarel.recoverybackend.RecoveryBackend

/**
 * The recovery backend's side, for the example host and the tests: it starts the stand-in backend
 * on loopback and sends the JVM's https connections through its CONNECT route (the client's own
 * URL checks stay as they are; the surefire argLine hands the JVM the trust store for its
 * certificate). [grant] does the attendance backend's part: it enrolls this device's install key
 * for the worker and returns the grant that AttendanceRecoveryUpload.configure takes.
 */
object RecoveryBackendHost {
  fun start(): RecoveryBackend = RecoveryBackend.start().also {
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", it.proxyPort.toString())
  }

  fun grant(backend: RecoveryBackend, companyId: String, workerId: String): String {
    val identity = AttendanceOperationIntegrity.deviceIdentity()
    backend.enroll(companyId, workerId, identity["keyId"] as String, identity["publicKey"] as String)
    return backend.grant(companyId, workerId, identity["keyId"] as String)
  }

  fun stop(backend: RecoveryBackend) {
    backend.close()
    System.clearProperty("https.proxyHost")
    System.clearProperty("https.proxyPort")
  }
}
