// Stands in for the Android Keystore: the device's "AndroidKeyStore" JCA provider, absent under
// Robolectric. Keys are ordinary software EC keys from the JVM's own providers, kept in memory for
// the life of the process, so a key made once is found again after the code is "restarted".
// Only what AndroidKeystoreAttendanceIntegritySigner uses: KeyStore load/containsAlias/getKey/
// getCertificate, KeyPairGenerator with a KeyGenParameterSpec, KeyFactory.getKeySpec(KeyInfo).
// The host's part (tests, example host) installs it; project code never does.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.interfaces.ECPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers a JCA provider under the Android Keystore's name. Its key store, EC key pair generator
 * and key factory all share one in-memory map from alias to generation spec and key pair. Unlike a
 * device, keys last only as long as the process, and each private key is an ordinary software key
 * whose bytes can be read, not a handle to a key kept in secure storage.
 */
object AndroidKeyStoreStandIn {
  const val NAME = "AndroidKeyStore"

  /** alias -> the spec the key was made with and the key pair. */
  private val keys = ConcurrentHashMap<String, Pair<KeyGenParameterSpec, KeyPair>>()

  /** Registers the provider once per class loader (Robolectric sandbox). */
  fun install() {
    if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
    Security.removeProvider(NAME)
    Security.addProvider(StandInProvider())
  }

  private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the code under test")

  private class StandInProvider : Provider(NAME, "1.0", "Android Keystore stand-in (software keys)") {
    init {
      service("KeyStore", NAME) { Store() }
      service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { Generator() }
      service("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { Factory() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
      putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
      })
  }

  private class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.second?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { StandInCertificate(it.second.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    /**
     * The real keystore gives each entry's creation date; this stub throws instead.
     */
    override fun engineGetCreationDate(alias: String): Date = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()
    override fun engineStore(stream: OutputStream, password: CharArray?) = unsupported()
  }

  /** The keystore hands out a certificate only for its public key. */
  private class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    /**
     * The real keystore hands back the encoded self-signed certificate it makes for each generated
     * key; this stub has no bytes and throws.
     */
    override fun getEncoded(): ByteArray = throw CertificateEncodingException("the stand-in has no certificate bytes")
    override fun verify(key: PublicKey) = unsupported()
    override fun verify(key: PublicKey, sigProvider: String) = unsupported()
    override fun toString() = "AndroidKeyStore stand-in certificate (${key.algorithm})"
  }

  private class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "KeyPairGenerator not initialized" }
      val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
        .apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      keys[spec.keystoreAlias] = spec to pair
      return pair
    }
  }

  private class Factory : KeyFactorySpi() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
      if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo")
      val (alias, entry) = keys.entries.firstOrNull { it.value.second.private === key }?.toPair()
        ?: throw InvalidKeySpecException("not a key of this keystore")
      val (spec, pair) = entry
      // Always reports a software key that is not inside secure hardware, where a device reports
      // the security level its key actually has.
      return KeyInfo(
        alias, false, KeyProperties.ORIGIN_GENERATED, (pair.public as ECPublicKey).params.order.bitLength(),
        spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd, spec.purposes,
        spec.encryptionPaddings, spec.signaturePaddings, if (spec.isDigestsSpecified) spec.digests else emptyArray(), spec.blockModes,
        spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds, spec.userAuthenticationType,
        false, spec.isUserAuthenticationValidWhileOnBody, spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired,
        spec.isInvalidatedByBiometricEnrollment, spec.isUserConfirmationRequired,
        KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.maxUsageCount,
      ) as T
    }

    override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = unsupported()
    override fun engineGeneratePrivate(keySpec: KeySpec?): java.security.PrivateKey = unsupported()
    override fun engineTranslateKey(key: Key?): Key = unsupported()
  }
}
