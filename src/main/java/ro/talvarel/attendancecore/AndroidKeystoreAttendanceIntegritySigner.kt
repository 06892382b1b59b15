/*
 * Produces an AttendanceIntegritySignature for a message. sign loads the Keystore and creates the
 * P-256 signing key under ALIAS if it is absent. It signs with SHA256withECDSA and turns the DER
 * signature into a fixed 64-byte r||s through p1363. The keyId is the lowercase hex SHA-256 of the
 * public key's encoding. securityLevel reports where the key lives, and any failure there reads as
 * "unknown" rather than failing the signature.
 */
package ro.talvarel.attendancecore

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale

/**
 * Signs with one EC P-256 device key kept in the Android Keystore, made on first use and reused.
 * The key id is derived from the public key, so it stays the same across restarts. Failures
 * throw; callers map them.
 */
internal object AndroidKeystoreAttendanceIntegritySigner : AttendanceIntegritySigner {
  private const val KEYSTORE = "AndroidKeyStore"
  private const val ALIAS = "talvarel_attendance_integrity_p256_v1"

  @Synchronized
  override fun sign(message: ByteArray): AttendanceIntegritySignature {
    val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    if (!keyStore.containsAlias(ALIAS)) {
      KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
        initialize(
          KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build(),
        )
      }.generateKeyPair()
    }
    val privateKey = keyStore.getKey(ALIAS, null) as PrivateKey
    // The encoded public key is DER SubjectPublicKeyInfo. It is both hashed for keyId and sent as
    // publicKeySpkiBase64, so the id always matches the key that was sent.
    val publicKey = keyStore.getCertificate(ALIAS).publicKey.encoded
    val der = Signature.getInstance("SHA256withECDSA").run {
      initSign(privateKey)
      update(message)
      sign()
    }
    return AttendanceIntegritySignature(
      status = "signed",
      keyId = MessageDigest.getInstance("SHA-256").digest(publicKey)
        .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) },
      publicKeySpkiBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP),
      signatureP1363Base64 = Base64.encodeToString(p1363(der), Base64.NO_WRAP),
      keySecurityLevel = securityLevel(privateKey),
    )
  }

  /** DER SEQUENCE { INTEGER r, INTEGER s } to r || s, each left-padded to 32 bytes. */
  private fun p1363(der: ByteArray): ByteArray {
    // Only the short-form length is handled. A P-256 ECDSA signature's DER is at most 72 bytes, so
    // der[1] is the whole content length.
    require(der[0] == 0x30.toByte() && der[1].toInt() == der.size - 2) { "signature_encoding_invalid" }
    val out = ByteArray(64)
    var offset = 2
    for (part in 0..1) {
      require(der[offset] == 0x02.toByte()) { "signature_encoding_invalid" }
      val length = der[offset + 1].toInt()
      // DER adds a 0x00 when an integer's high bit is set, so a 33-byte value such as 00 9f… is
      // trimmed to 32 bytes. A value that trims to 31 bytes is right-aligned: r goes to out[1..31]
      // with out[0] left as 0, and s starts at out[32].
      val value = der.copyOfRange(offset + 2, offset + 2 + length).dropWhile { it == 0.toByte() }.toByteArray()
      require(value.size <= 32) { "signature_encoding_invalid" }
      value.copyInto(out, part * 32 + 32 - value.size)
      offset += 2 + length
    }
    return out
  }

  /** Best effort: the level the keystore reports for the key, else "unknown". */
  @Suppress("DEPRECATION")
  private fun securityLevel(key: PrivateKey): String = runCatching {
    val info = KeyFactory.getInstance(key.algorithm, KEYSTORE).getKeySpec(key, KeyInfo::class.java)
    // Before API 31 KeyInfo has no securityLevel. Only isInsideSecureHardware is read, so any
    // hardware-backed key, StrongBox included, is reported as "tee".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      if (info.isInsideSecureHardware) "tee" else "software"
    } else when (info.securityLevel) {
      KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
      KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
      KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
      KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> "unknown_secure"
      else -> "unknown"
    }
  }.getOrDefault("unknown")
}
