/*
 * As a fun interface, a lambda that turns message bytes into a signature result can act as a
 * signer.
 */
package ro.talvarel.attendancecore

fun interface AttendanceIntegritySigner {
    fun sign(message: ByteArray): AttendanceIntegritySignature
}
