// Stand-in for the recovery backend (the attendanceRecovery* actions behind
// https://recovery-backend.example/api/action, in the Convex HTTP-API shape) and for the R2 object
// storage its upload URLs name, neither of which can be reached here. Written from the client's
// calls (AttendanceRecoveryHttpTransport and its callers), with only the six actions and the PUT the
// client makes. It keeps enrolled install keys, grants with their RSA wrapping keys, upload sessions
// and stored objects; it opens every uploaded pack (RSA-OAEP + AES-GCM) and checks it against its
// metadata, walks pack chains into project points, compares replaced points record by record and
// serves install-point manifests with their hash chain. It listens on 127.0.0.1 only and is started
// by the host's part (tests, example host), which also enrolls the device's install key and asks
// for grants, as the attendance backend would.
package ro.talvarel.recoverybackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class RecoveryBackend private constructor() : Closeable {
  private data class Owner(val companyId: String, val workerId: String, val installKeyId: String)
  private class Grant(val owner: Owner, val expiresAt: Long, val keyVersion: String, val keys: KeyPair)
  private class Session(val objectKey: String, val byteLength: Int, val expiresAt: Long)
  private class Pack(val owner: Owner, val meta: JSONObject, val streamId: String, val records: JSONArray, val verifiedAt: Long) {
    val from get() = meta.getLong("fromSequence")
    val to get() = meta.getLong("toSequence")
  }
  private class Chain(val ids: List<String>, val reason: String?)
  private class InstallPoint(val owner: Owner, val receipt: JSONObject, val items: List<JSONObject>)

  private val lock = Any()
  private val installKeys = HashMap<String, Pair<List<String>, PublicKey>>()
  private val wrappingKeys = HashMap<List<String>, Pair<String, KeyPair>>()
  private val grants = HashMap<String, Grant>()
  private val sessions = HashMap<String, Session>()
  /** The storage bucket: objects by key "<packId>-<objectSha256>". */
  val objects = ConcurrentHashMap<String, ByteArray>()
  private val packs = HashMap<String, Pack>()
  private val points = HashMap<String, JSONObject>()
  private val pointRevisions = HashMap<String, Int>()
  private val latestPoints = HashMap<List<String>, String>()
  private val replacements = HashMap<String, JSONObject>()
  private val installPoints = HashMap<String, InstallPoint>()
  private var completedPoints = 0L

  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    httpsConfigurator = HttpsConfigurator(RecoveryBackendTls.context(listOf(BACKEND_HOST, STORAGE_HOST)))
    createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    executor = Executors.newCachedThreadPool { Thread(it, "recovery-backend").apply { isDaemon = true } }
    start()
  }
  private val route = RecoveryBackendRoute(listOf(BACKEND_HOST, STORAGE_HOST), server.address.port)

  /** The loopback CONNECT proxy port through which https.proxyHost/https.proxyPort reach this server. */
  val proxyPort: Int get() = route.port

  /** Enrolls a device's install key ({keyId, publicKey} of its identity) for a company and worker. */
  fun enroll(companyId: String, workerId: String, keyId: String, publicKeySpki: String) = synchronized(lock) {
    val known = installKeys[keyId]
    check(known == null || known.first == listOf(companyId, workerId)) { "recovery_install_key_owned" }
    installKeys[keyId] = listOf(companyId, workerId) to KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpki)))
  }

  /** Issues a 30-day grant for an enrolled install key: the exact JSON the client's configure takes. */
  fun grant(companyId: String, workerId: String, installKeyId: String): String = synchronized(lock) {
    check(installKeys[installKeyId]?.first == listOf(companyId, workerId)) { "recovery_install_key_unknown" }
    // The wrapping key belongs to the company and worker, so packs sealed under an earlier grant
    // still open.
    val (version, keys) = wrappingKeys.getOrPut(listOf(companyId, workerId)) {
      "k${wrappingKeys.size + 1}" to KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }
    val grantId = UUID.randomUUID().toString()
    val expiresAt = System.currentTimeMillis() + 30L * 86_400_000L
    grants[grantId] = Grant(Owner(companyId, workerId, installKeyId), expiresAt, version, keys)
    val spki = keys.public.encoded
    JSONObject(linkedMapOf("companyId" to companyId, "workerId" to workerId, "installKeyId" to installKeyId, "grantId" to grantId,
      "expiresAt" to expiresAt, "backendUrl" to BACKEND_URL, "publicKeySpki" to Base64.getEncoder().encodeToString(spki),
      "keyVersion" to version, "keyFingerprint" to hash(spki))).toString()
  }

  override fun close() {
    route.close()
    server.stop(0)
  }

  private fun handle(exchange: HttpExchange) {
    val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':')
    val body = exchange.requestBody.readNBytes(2 * 1_048_576)
    if (host == BACKEND_HOST && exchange.requestMethod == "POST" && exchange.requestURI.path == "/api/action") {
      val (code, reply) = try {
        // Replies carry only status with value or errorMessage, whereas Convex's HTTP API also
        // returns logLines.
        200 to JSONObject().put("status", "success").put("value", synchronized(lock) { action(JSONObject(String(body, Charsets.UTF_8))) })
      } catch (e: Exception) {
        400 to JSONObject().put("status", "error").put("errorMessage", e.message ?: e.javaClass.simpleName)
      }
      val bytes = reply.toString().toByteArray(Charsets.UTF_8)
      exchange.responseHeaders.set("Content-Type", "application/json")
      exchange.sendResponseHeaders(code, bytes.size.toLong())
      exchange.responseBody.write(bytes)
    } else if (host == STORAGE_HOST && exchange.requestMethod == "PUT") {
      exchange.sendResponseHeaders(synchronized(lock) { store(exchange, body) }, -1)
    } else exchange.sendResponseHeaders(404, -1)
  }

  private fun action(call: JSONObject): JSONObject {
    require(call.getString("format") == "json") { "unsupported_format" }
    val args = call.getJSONObject("args")
    return when (call.getString("path")) {
      "attendanceRecoveryStorage:beginUpload" -> upload(args.getJSONObject("upload"), finish = false)
      "attendanceRecoveryStorage:finishUpload" -> upload(args.getJSONObject("upload"), finish = true)
      "attendanceRecoveryPointStorage:verifyPoint" -> verifyPoint(args.getJSONObject("request"))
      "attendanceRecoveryReplacementStorage:verifyReplacement" -> verifyReplacement(args.getJSONObject("request"))
      "attendanceRecoveryPointStorage:verifyInstallPoint" -> verifyInstallPoint(args.getJSONObject("request"))
      "attendanceRecoveryPointStorage:readInstallManifestPage" -> manifestPage(args.getJSONObject("request"), integer(args, "afterOrdinal"))
      else -> throw IllegalArgumentException("unknown_function")
    }
  }

  /** The request's grant, once it is live and the install key's signature over [message] checks. */
  private fun authorize(request: JSONObject, vararg message: Any?): Grant {
    val grant = grants[request.getString("grantId")] ?: throw IllegalStateException("recovery_grant_unknown")
    check(grant.expiresAt > System.currentTimeMillis()) { "recovery_grant_expired" }
    val key = installKeys.getValue(grant.owner.installKeyId).second
    val signature = Base64.getDecoder().decode(request.getString("signature"))
    check(signature.size == 64 && Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(JSONArray(listOf(*message)).toString().toByteArray(Charsets.UTF_8))
      verify(RecoveryBackendTls.p1363ToDer(signature))
    }) { "recovery_signature_invalid" }
    return grant
  }

  private fun upload(upload: JSONObject, finish: Boolean): JSONObject {
    val meta = upload.getJSONObject("metadata")
    require(meta.keys().asSequence().toSet() == UPLOAD_FIELDS.toSet()) { "recovery_upload_fields" }
    val grant = authorize(upload, "attendance_recovery_upload_v1", upload.getString("grantId"), *UPLOAD_FIELDS.map(meta::get).toTypedArray())
    val packId = meta.getString("packId")
    val sha = meta.getString("objectSha256")
    require(listOf(packId, sha).all { it.matches(HASH) } && integer(meta, "byteLength") in 1..1_048_576 &&
      meta.getString("source") in listOf("native", "offline_v2") && integer(meta, "fromSequence") >= 1 &&
      integer(meta, "toSequence") >= integer(meta, "fromSequence") && (meta.isNull("previousPackId") || meta.getString("previousPackId").matches(HASH)) &&
      (meta.isNull("baselineCompleteSequence") || integer(meta, "baselineCompleteSequence") <= integer(meta, "toSequence"))) { "recovery_upload_metadata" }
    require(meta.getString("keyVersion") == grant.keyVersion) { "recovery_key_version_unknown" }
    packs[packId]?.let { known ->
      check(known.owner == grant.owner && known.meta.getString("objectSha256") == sha) { "recovery_pack_conflict" }
      return receipt(known)
    }
    val objectKey = "$packId-$sha"
    if (finish) return receipt(open(grant, meta, objects[objectKey] ?: throw IllegalStateException("recovery_object_unavailable")))
    val token = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val expiresAt = System.currentTimeMillis() + 15 * 60_000L
    sessions[token] = Session(objectKey, meta.getInt("byteLength"), expiresAt)
    val headers = listOf("content-type" to "application/octet-stream", "content-length" to meta.get("byteLength").toString(), "if-none-match" to "*")
    return JSONObject().put("status", "upload_granted").put("expiresAt", expiresAt)
      .put("uploadUrl", "https://$STORAGE_HOST/$BUCKET/$objectKey?token=$token")
      .put("requiredHeaders", JSONArray(headers.map { (name, value) -> JSONObject().put("name", name).put("value", value) }))
  }

  /** The presigned PUT: exact length and content type, and If-None-Match "*" answered with 412. */
  private fun store(exchange: HttpExchange, body: ByteArray): Int {
    val session = sessions[exchange.requestURI.rawQuery?.removePrefix("token=")] ?: return 403
    val headers = exchange.requestHeaders
    if (session.expiresAt <= System.currentTimeMillis() || exchange.requestURI.path != "/$BUCKET/${session.objectKey}") return 403
    if (headers.getFirst("Content-Type") != "application/octet-stream" || headers.getFirst("If-None-Match") != "*" || body.size != session.byteLength) return 400
    return if (objects.putIfAbsent(session.objectKey, body) == null) 200 else 412
  }

  /** Opens the stored envelope with the grant's wrapping key and checks the pack against its metadata. */
  private fun open(grant: Grant, meta: JSONObject, bytes: ByteArray): Pack {
    check(bytes.size == meta.getInt("byteLength") && hash(bytes) == meta.getString("objectSha256")) { "recovery_object_invalid" }
    val envelope = JSONObject(String(bytes, Charsets.UTF_8))
    val packId = meta.getString("packId")
    val aad = JSONArray(listOf(ENVELOPE, packId, grant.keyVersion)).toString()
    check(envelope.keys().asSequence().toSet() == setOf("format", "keyVersion", "aad", "iv", "wrappedKey", "ciphertext") &&
      envelope.getString("format") == ENVELOPE && envelope.getString("keyVersion") == grant.keyVersion && envelope.getString("aad") == aad) { "recovery_envelope_invalid" }
    val decode = { field: String -> Base64.getDecoder().decode(envelope.getString(field)) }
    val key = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
      init(Cipher.DECRYPT_MODE, grant.keys.private, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
      doFinal(decode("wrappedKey"))
    }
    val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, decode("iv")))
      updateAAD(aad.toByteArray(Charsets.UTF_8))
      String(doFinal(decode("ciphertext")), Charsets.UTF_8)
    }
    check(hash(plain) == packId) { "recovery_pack_id_mismatch" }
    val body = JSONObject(plain)
    val owner = grant.owner
    check(body.getInt("version") == 1 && body.getString("companyId") == owner.companyId && body.getString("workerId") == owner.workerId &&
      body.getString("installKeyId") == owner.installKeyId) { "recovery_pack_owner" }
    check(listOf("projectId", "source", "epoch", "fromSequence", "toSequence", "baselineCompleteSequence", "previousPackId")
      .all { body.get(it).toString() == meta.get(it).toString() }) { "recovery_pack_metadata" }
    val records = body.getJSONArray("records")
    val from = meta.getLong("fromSequence")
    check(records.length().toLong() == meta.getLong("toSequence") - from + 1 &&
      (0 until records.length()).all { records.getJSONObject(it).getLong("sequence") == from + it }) { "recovery_pack_records" }
    val streamId = hash(JSONArray(listOf("recovery_stream_v1", owner.companyId, owner.workerId, body.getString("projectId"),
      owner.installKeyId, body.getString("source"), body.getString("epoch"))).toString())
    return Pack(owner, meta, streamId, records, System.currentTimeMillis()).also { packs[packId] = it }
  }

  private fun receipt(pack: Pack) = JSONObject().put("status", "verified").also { receipt ->
    listOf("packId", "objectSha256", "byteLength", "keyVersion", "fromSequence", "toSequence", "baselineCompleteSequence").forEach { receipt.put(it, pack.meta.get(it)) }
  }.put("streamId", pack.streamId).put("verifiedAt", pack.verifiedAt)

  /** Walks from [head] back to sequence 1 through previousPackId: one stream, contiguous, all verified. */
  private fun chain(owner: Owner, project: String, source: String, head: String): Chain {
    val ids = ArrayList<String>()
    var next: String? = head
    var stream: String? = null
    var to: Long? = null
    while (next != null) {
      val pack = packs[next]?.takeIf { it.owner == owner }
        ?: return Chain(ids, if (ids.isEmpty()) "recovery_object_unavailable" else "recovery_dependency_unavailable")
      if (pack.meta.getString("projectId") != project || pack.meta.getString("source") != source || (stream ?: pack.streamId) != pack.streamId ||
        (to ?: pack.to) != pack.to || (ids.isEmpty() && pack.meta.isNull("baselineCompleteSequence")) ||
        (pack.from == 1L) != pack.meta.isNull("previousPackId") || ids.size >= 65_536) return Chain(ids, "recovery_object_invalid")
      ids += next
      stream = pack.streamId
      to = pack.from - 1
      next = if (pack.from == 1L) null else pack.meta.getString("previousPackId")
    }
    return Chain(ids.reversed(), null)
  }

  private fun verifyPoint(request: JSONObject): JSONObject {
    val project = request.getString("projectId")
    val heads = listOf("native" to request.getString("nativeHead"), "offline_v2" to request.getString("offlineHead"))
    val owner = authorize(request, "attendance_recovery_point_v1", request.getString("grantId"), project, heads[0].second, heads[1].second).owner
    val pointId = hash(JSONArray(listOf("RecoveryPointV1", owner.companyId, owner.workerId, owner.installKeyId, project, heads[0].second, heads[1].second)).toString())
    points[pointId]?.let { return it }
    val chains = heads.map { (source, head) -> chain(owner, project, source, head) }
    val ids = chains.flatMap { it.ids }
    val reason = chains.firstNotNullOfOrNull { it.reason }
    val receipt = json("format" to "RecoveryPointV1", "scope" to "project", "companyId" to owner.companyId, "workerId" to owner.workerId,
      "projectId" to project, "installKeyId" to owner.installKeyId, "pointId" to pointId, "nativeHead" to heads[0].second,
      "offlineHead" to heads[1].second, "status" to if (reason == null) "complete" else "partial", "verifiedPackCount" to ids.size,
      "dependencyHash" to hash(JSONArray(ids).toString()), "verifiedAt" to if (reason == null) System.currentTimeMillis() else null, "reason" to reason)
    if (reason == null) {
      // Each newly complete point is the project's next revision, and the latest one is what an
      // install point lists.
      val scope = listOf(owner.companyId, owner.workerId, owner.installKeyId, project)
      pointRevisions[pointId] = (latestPoints[scope]?.let(pointRevisions::getValue) ?: 0) + 1
      latestPoints[scope] = pointId
      points[pointId] = receipt
      completedPoints++
    }
    return receipt
  }

  /** Upserts and tombstones by (sourceTable, recordId), barrier records left out, as canonical text. */
  private fun replay(ids: List<String>): Map<String, String> = HashMap<String, String>().also { state ->
    ids.flatMap { id -> packs.getValue(id).records.let { records -> (0 until records.length()).map(records::getJSONObject) } }
      .filter { it.getString("sourceTable") != "recovery_barrier_v1" }
      .forEach { val key = it.getString("sourceTable") + "\u0000" + it.getString("recordId")
        if (it.getString("changeKind") == "tombstone") state.remove(key) else state[key] = canonical(it.getJSONObject("record")) }
  }

  private fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }

  private fun verifyReplacement(request: JSONObject): JSONObject {
    val project = request.getString("projectId")
    val oldId = request.getString("oldPointId")
    val newId = request.getString("newPointId")
    val owner = authorize(request, "attendance_recovery_replacement_v1", request.getString("grantId"), project, oldId, newId).owner
    val replacementId = hash(JSONArray(listOf("RecoveryReplacementV1", oldId, newId)).toString())
    replacements[replacementId]?.let { return it }
    fun result(status: String, mismatches: Int, ids: List<String>, reason: String?) = json("format" to "RecoveryReplacementV1",
      "replacementId" to replacementId, "oldPointId" to oldId, "newPointId" to newId, "status" to status, "mismatchCount" to minOf(mismatches, 8192),
      "verifiedPackCount" to ids.size, "dependencyHash" to hash(JSONArray(ids).toString()),
      "verifiedAt" to if (status == "verified") System.currentTimeMillis() else null, "reason" to reason)
    val pair = listOf(oldId, newId).map { points[it]?.takeIf { point -> point.getString("projectId") == project &&
      listOf(owner.companyId, owner.workerId, owner.installKeyId) == listOf("companyId", "workerId", "installKeyId").map(point::getString) } }
    if (pair.any { it == null }) return result("partial", 0, emptyList(), "recovery_dependency_unavailable")
    var mismatches = 0
    val ids = ArrayList<String>()
    for ((source, field) in listOf("native" to "nativeHead", "offline_v2" to "offlineHead")) {
      val (before, after) = pair.map { chain(owner, project, source, it!!.getString(field)).ids }
      if (packs.getValue(before.last()).meta.getString("epoch") == packs.getValue(after.last()).meta.getString("epoch")) continue
      // The new epoch is compared up to its baseline: the pack whose barrier completes the image.
      val baseline = after.map(packs::getValue).indexOfFirst { !it.meta.isNull("baselineCompleteSequence") && it.meta.getLong("baselineCompleteSequence") == it.to }
      if (baseline < 0) return result("partial", 0, emptyList(), "recovery_dependency_unavailable")
      val image = after.take(baseline + 1)
      val (old, new) = replay(before) to replay(image)
      mismatches += (old.keys + new.keys).count { old[it] != new[it] }
      ids += before + image
    }
    if (ids.isEmpty()) return result("partial", 0, ids, "recovery_object_invalid")
    return result(if (mismatches == 0) "verified" else "different", mismatches, ids, null).also { replacements[replacementId] = it }
  }

  private fun verifyInstallPoint(request: JSONObject): JSONObject {
    val requestId = request.getString("requestId")
    val expected = integer(request, "expectedRevision")
    val owner = authorize(request, "attendance_recovery_install_point_v1", request.getString("grantId"), requestId, expected).owner
    require(requestId.matches(Regex("[A-Za-z0-9-]{1,64}"))) { "recovery_inventory_request" }
    val point = installPoints.getOrPut(requestId) { capture(owner, requestId) }
    check(point.owner == owner && expected <= point.receipt.getLong("revision")) { "recovery_inventory_scope" }
    val current = latestPoints.filterKeys { it.take(3) == listOf(owner.companyId, owner.workerId, owner.installKeyId) }.values.toSet()
    return point.receipt.put("newerDataPending", current != point.items.map { it.getString("pointId") }.toSet())
  }

  /**
   * Snapshots the owner's latest complete point of each project, sorted by project, folded into
   * the manifest hash chain; complete at revision 1.
   */
  private fun capture(owner: Owner, requestId: String): InstallPoint {
    val now = System.currentTimeMillis()
    val pointId = hash(JSONArray(listOf("RecoveryInstallPointV1", requestId, owner.companyId, owner.workerId, owner.installKeyId)).toString())
    var chain = hash(JSONArray(listOf("RecoveryInstallPointV1", pointId)).toString())
    val latest = latestPoints.filterKeys { it.take(3) == listOf(owner.companyId, owner.workerId, owner.installKeyId) }.entries.sortedBy { it.key[3] }
    val items = latest.mapIndexed { index, (scope, id) ->
      val point = points.getValue(id)
      val item = json("ordinal" to index + 1, "projectId" to scope[3], "pointId" to id, "nativeHead" to point.getString("nativeHead"),
        "offlineHead" to point.getString("offlineHead"), "dependencyHash" to point.getString("dependencyHash"),
        "pointRevision" to pointRevisions.getValue(id), "verifiedAt" to point.getLong("verifiedAt"))
      chain = hash(JSONArray(listOf(chain, index + 1, scope[3], id, pointRevisions.getValue(id), point.getString("nativeHead"),
        point.getString("offlineHead"), point.getString("dependencyHash"), point.getLong("verifiedAt"))).toString())
      item
    }
    val receipt = json("format" to "RecoveryInstallPointV1", "scope" to "install", "localCoverage" to "not_assessed", "requestId" to requestId,
      "pointId" to pointId, "companyId" to owner.companyId, "workerId" to owner.workerId, "installKeyId" to owner.installKeyId,
      "status" to "complete", "revision" to 1, "projectCount" to items.size, "capturedAt" to now, "sourceCut" to completedPoints,
      "inventoryHash" to chain, "verifiedAt" to now, "reason" to null, "newerDataPending" to false)
    return InstallPoint(owner, receipt, items)
  }

  private fun manifestPage(request: JSONObject, after: Long): JSONObject {
    val requestId = request.getString("requestId")
    val expected = integer(request, "expectedRevision")
    val owner = authorize(request, "attendance_recovery_install_point_v1", request.getString("grantId"), requestId, expected).owner
    val point = installPoints[requestId]?.takeIf { it.owner == owner && it.receipt.getLong("revision") == expected }
      ?: throw IllegalStateException("recovery_inventory_unavailable")
    require(after in 0..point.items.size) { "recovery_inventory_cursor" }
    val end = minOf(after.toInt() + 50, point.items.size)
    return json("receipt" to point.receipt, "pointId" to point.receipt.get("pointId"), "inventoryHash" to point.receipt.get("inventoryHash"),
      "projectCount" to point.receipt.get("projectCount"), "items" to JSONArray(point.items.subList(after.toInt(), end)),
      "nextAfterOrdinal" to if (end == point.items.size) null else end)
  }

  companion object {
    const val BACKEND_URL = "https://recovery-backend.example"
    const val BACKEND_HOST = "recovery-backend.example"
    const val STORAGE_HOST = "recovery-storage.eu.r2.cloudflarestorage.com"
    private const val BUCKET = "attendance-recovery"
    private const val ENVELOPE = "AttendanceRecoveryEnvelopeV1"
    private val HASH = Regex("[a-f0-9]{64}")
    private val UPLOAD_FIELDS = listOf("projectId", "source", "epoch", "packId", "objectSha256", "byteLength", "keyVersion",
      "fromSequence", "toSequence", "previousPackId", "baselineCompleteSequence")

    /** Starts the server and its route on loopback. */
    fun start() = RecoveryBackend()

    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun hash(text: String) = hash(text.toByteArray(Charsets.UTF_8))

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

    /** A JSON integer (never a fraction), 0..2^53-1. */
    private fun integer(value: JSONObject, key: String): Long {
      val number = value.get(key)
      require((number is Int || number is Long) && (number as Number).toLong() in 0L..9_007_199_254_740_991L) { "recovery_integer_required" }
      return (number as Number).toLong()
    }
  }
}
