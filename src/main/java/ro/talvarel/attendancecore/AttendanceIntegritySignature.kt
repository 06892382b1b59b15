/*
 * Carries one signing outcome: a status, optional key and signature fields, and an optional error
 * code.
 */
package ro.talvarel.attendancecore

data class AttendanceIntegritySignature(
    val status: String,
    val keyId: String? = null,
    val publicKeySpkiBase64: String? = null,
    val signatureP1363Base64: String? = null,
    val keySecurityLevel: String = "unavailable",
    val errorCode: String? = null,
)
