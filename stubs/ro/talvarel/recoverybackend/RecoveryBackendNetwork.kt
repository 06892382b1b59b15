// Stand-in for what the recovery backend's hosts have on the internet and cannot have here: a
// publicly trusted TLS certificate for recovery-backend.example and the storage host, and the route
// to them. The certificate is self-made (EC P-256, both names as subjectAltNames) and kept with its
// key next to the JVM's trust store (javax.net.ssl.trustStore, handed to the JVM by the host's
// part), where it is also written as the one trusted entry; the route is a loopback CONNECT proxy
// that tunnels requests for those two names, and no others, to the backend's port.
package ro.talvarel.recoverybackend

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

internal object RecoveryBackendTls {
  /**
   * The server's TLS context. The key and certificate are made once and kept in files, because a
   * JVM reads its trust store once and keeps it for its lifetime.
   */
  fun context(hosts: List<String>): SSLContext {
    val trust = File(checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "set -Djavax.net.ssl.trustStore=FILE" })
    val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
    val keys = File(trust.absoluteFile.parentFile, "recovery-backend-key.p12")
    val store = KeyStore.getInstance("PKCS12", "SUN")
    if (keys.isFile && trust.isFile) keys.inputStream().use { store.load(it, password) } else {
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
      val certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificate(pair, hosts).inputStream())
      store.load(null, password)
      store.setKeyEntry("recovery-backend", pair.private, password, arrayOf(certificate))
      keys.absoluteFile.parentFile.mkdirs()
      keys.outputStream().use { store.store(it, password) }
      val trusted = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, password); setCertificateEntry("recovery-backend", certificate) }
      trust.outputStream().use { trusted.store(it, password) }
    }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
  }

  private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0), ByteArray::plus)
    val size = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
    val length = if (body.size < 128) byteArrayOf(body.size.toByte()) else byteArrayOf((0x80 or size.size).toByte()) + size
    return byteArrayOf(tag.toByte()) + length + body
  }

  private fun oid(text: String): ByteArray {
    val arcs = text.split('.').map(String::toLong)
    val out = ByteArrayOutputStream().apply { write((arcs[0] * 40 + arcs[1]).toInt()) }
    for (arc in arcs.drop(2)) {
      val groups = generateSequence(arc) { (it shr 7).takeIf { rest -> rest > 0 } }.map { (it and 0x7f).toInt() }.toList().reversed()
      groups.forEachIndexed { index, group -> out.write(if (index < groups.size - 1) group or 0x80 else group) }
    }
    return der(0x06, out.toByteArray())
  }

  /** A self-signed X.509 v3 certificate for [hosts] (subjectAltName dNSNames), signed with ECDSA-SHA256. */
  private fun certificate(pair: KeyPair, hosts: List<String>): ByteArray {
    val algorithm = der(0x30, oid("1.2.840.10045.4.3.2"))
    val name = der(0x30, der(0x31, der(0x30, oid("2.5.4.3"), der(0x0c, hosts[0].toByteArray()))))
    val time = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val now = System.currentTimeMillis()
    val validity = der(0x30, der(0x17, time.format(Date(now - 86_400_000L)).toByteArray()),
      der(0x17, time.format(Date(now + 3650L * 86_400_000L)).toByteArray()))
    val names = der(0x30, *hosts.map { der(0x82, it.toByteArray()) }.toTypedArray())
    val extensions = der(0xa3, der(0x30, der(0x30, oid("2.5.29.17"), der(0x04, names))))
    val serial = der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray())
    val tbs = der(0x30, der(0xa0, der(0x02, byteArrayOf(2))), serial, algorithm, name, validity, name, pair.public.encoded, extensions)
    val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs); sign() }
    return der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0) + signature))
  }

  /** An ECDSA signature in IEEE P1363 form (r‖s) as the DER SEQUENCE that JCA verifiers read. */
  fun p1363ToDer(raw: ByteArray): ByteArray {
    val half = raw.size / 2
    return der(0x30, der(0x02, BigInteger(1, raw.copyOf(half)).toByteArray()), der(0x02, BigInteger(1, raw.copyOfRange(half, raw.size)).toByteArray()))
  }
}

/** A loopback CONNECT proxy that tunnels to [target] for requests naming one of [hosts] on port 443. */
internal class RecoveryBackendRoute(private val hosts: List<String>, private val target: Int) : Closeable {
  private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val sockets = ConcurrentHashMap.newKeySet<Socket>()
  val port: Int get() = listener.localPort

  init {
    thread(isDaemon = true, name = "recovery-backend-route") {
      while (true) {
        val client = try { listener.accept() } catch (_: IOException) { break }
        sockets += client
        thread(isDaemon = true, name = "recovery-backend-tunnel") { tunnel(client) }
      }
    }
  }

  private fun tunnel(client: Socket) {
    try {
      // The raw stream is read byte by byte, so nothing past the request head is consumed.
      val input = client.getInputStream()
      val head = StringBuilder()
      while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return client.close())
      val line = head.toString().substringBefore("\r\n").split(' ')
      val authority = line.getOrNull(1).orEmpty()
      if (line[0] != "CONNECT" || !authority.endsWith(":443") || authority.removeSuffix(":443") !in hosts) {
        client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
        return client.close()
      }
      val server = Socket(InetAddress.getLoopbackAddress(), target).also { sockets += it }
      client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
      val done = AtomicInteger()
      fun pump(from: Socket, to: Socket) = thread(isDaemon = true, name = "recovery-backend-tunnel") {
        try { from.getInputStream().copyTo(to.getOutputStream()) } catch (_: IOException) {}
        try { to.shutdownOutput() } catch (_: IOException) {}
        if (done.incrementAndGet() == 2) listOf(from, to).forEach { it.close(); sockets -= it }
      }
      pump(client, server)
      pump(server, client)
    } catch (_: IOException) {
      client.close()
    }
  }

  override fun close() {
    listener.close()
    sockets.forEach { runCatching { it.close() } }
  }
}
