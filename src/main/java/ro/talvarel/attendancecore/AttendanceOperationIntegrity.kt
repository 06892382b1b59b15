/*
 * Keeps a per-company SHA-256 hash chain over attendance write operations in the
 * attendance_schema_meta table, and signs each link through an AttendanceIntegritySigner when
 * signing succeeds. prepare reads the stored head, computes the next sequence and hash, and
 * returns a PreparedProof without writing anything. The chain advances only when the caller runs
 * persist, so two prepare calls with no persist between them yield the same sequence. healthState
 * reports the stored row read-only. deviceIdentity, signRecoveryMessage and prepare all use the
 * test override when it is set, and the keystore signer otherwise.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchProviderException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local operation-chain integrity for mobile attendance writes.
 *
 * Each prepared operation extends a per-company hash chain and is signed when
 * a signer is available.
 */
object AttendanceOperationIntegrity {
    const val CHAIN_VERSION = "attendance_integrity_chain_v1"
    /**
     * Head used when a company has no row or an unusable one; with sequence 0 behind it, the first
     * operation gets sequence 1 and this value as previousChainHash.
     */
    const val GENESIS_CHAIN_HASH = "sha256:0000000000000000000000000000000000000000000000000000000000000000"

    /**
     * Volatile so an override set by a test on one thread is seen by signing calls on other
     * threads; resetForTests clears it.
     */
    @Volatile
    internal var signerOverrideForTests: AttendanceIntegritySigner? = null

    /**
     * The state key is this prefix plus the hex SHA-256 of the company id, so each company's chain
     * lives under its own key and the raw id never appears in it.
     */
    private const val STATE_KEY_PREFIX = "$CHAIN_VERSION:"
    private const val SCHEMA_META_TABLE = "attendance_schema_meta"
    /**
     * Accepts only lowercase hex, exactly as sha256 produces it, so a stored head in any other
     * form is treated as corrupt.
     */
    private val SHA256_HASH = Regex("^sha256:[0-9a-f]{64}$")

    /**
     * Holds the proof fields for the operation together with the pending chain state; the state
     * stays private so persist is the only way to write it.
     */
    data class PreparedProof(
        val fields: Map<String, Any>,
        private val stateKey: String,
        private val stateJson: String
    ) {
        fun persist(db: SQLiteDatabase, now: Long) {
            val values = ContentValues().apply {
                put("meta_key", stateKey)
                put("meta_value", stateJson)
                put("updated_at", now)
            }
            // CONFLICT_REPLACE overwrites a row that conflicts on insert, and the -1 error return
            // is turned into an exception so a failed chain write cannot pass unnoticed.
            if (db.insertWithOnConflict(
                    SCHEMA_META_TABLE,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                ) == -1L) {
                throw IllegalStateException("attendance integrity chain state write failed")
            }
        }
    }

    private data class ChainState(
        val sequence: Long,
        val chainHead: String,
        val status: String
    )

    /**
     * Signs a fixed identity message only to learn the key metadata; a thrown signer error becomes
     * status "failed" with a coarse code instead of propagating.
     */
    fun deviceIdentity(): Map<String, Any?> {
        val signature = runCatching {
            (signerOverrideForTests ?: AndroidKeystoreAttendanceIntegritySigner)
                .sign("talvarel_device_identity_v1".toByteArray(Charsets.UTF_8))
        }.getOrElse { error -> AttendanceIntegritySignature(status = "failed", errorCode = coarseErrorCode(error)) }
        /**
         * "ready" needs both a signed result and a non-blank key id; in any other case the
         * signer's own status is passed through.
         */
        val ready = signature.status == "signed" && !signature.keyId.isNullOrBlank()
        return linkedMapOf(
            "status" to if (ready) "ready" else signature.status,
            "keyId" to signature.keyId,
            "publicKey" to signature.publicKeySpkiBase64,
            "keySecurityLevel" to signature.keySecurityLevel,
            "errorCode" to signature.errorCode,
            "recoveryRestoreControlVersion" to 1,
            "recoveryRestoreReadVersion" to 1,
            "recoveryRestoreTransferVersion" to 1,
            "recoveryRestoreHoldVersion" to 1
        )
    }

    /**
     * Unlike prepare, this throws on any signing failure, because the caller needs a usable
     * signature.
     */
    fun signRecoveryMessage(message: String): String {
        // Length is capped before parsing, so oversized input never reaches the JSON parser.
        if (message.length > 4096) {
            throw IllegalArgumentException("recovery_signature_message_invalid")
        }
        // Input that is not a JSON array makes this constructor throw before any domain check.
        val array = JSONArray(message)
        // Each recovery domain has a fixed element count.
        val expectedLength = when (array.optString(0)) {
            "attendance_recovery_enrollment_v1" -> 7
            "attendance_recovery_upload_v1" -> 13
            "attendance_recovery_point_v1" -> 5
            "attendance_recovery_install_point_v1" -> 4
            "attendance_recovery_replacement_v1" -> 5
            "attendance_recovery_restore_request_v1" -> 6
            "attendance_recovery_restore_cancel_v1" -> 5
            "attendance_recovery_restore_status_v1" -> 3
            "attendance_recovery_restore_candidates_v1" -> 4
            "attendance_recovery_restore_manifest_v1" -> 5
            "attendance_recovery_transfer_v1" -> 7
            "attendance_recovery_restore_pack_v1" -> 7
            else -> null
        }
        // For example, ["attendance_recovery_restore_status_v1","a",5] has the 3 elements its
        // domain requires and passes, while an unknown domain or a fourth element is rejected.
        if (expectedLength == null || array.length() != expectedLength) {
            throw IllegalArgumentException("recovery_signature_domain_invalid")
        }
        // Elements after the domain must be null, short non-empty strings or safe non-negative integers.
        for (index in 1 until array.length()) {
            // A boolean, an empty or 257-character string, or a nested object or array matches no
            // case below and is rejected.
            val value = array.get(index)
            if (value == JSONObject.NULL) continue
            if (value is String && value.length in 1..256) continue
            // The MAX_VALUE test rejects NaN and infinities; the integral test rejects 3.5 because
            // 3.5 differs from 3.0; the range rejects -1 and 2^53 (9007199254740992) and above.
            if (value is Number &&
                Math.abs(value.toDouble()) <= Double.MAX_VALUE &&
                value.toDouble() == value.toLong().toDouble() &&
                value.toLong() in 0L until 9007199254740992L
            ) continue
            throw IllegalArgumentException("recovery_signature_message_invalid")
        }
        // Exceptions thrown by the signer are not caught here and reach the caller unchanged.
        val signature = (signerOverrideForTests ?: AndroidKeystoreAttendanceIntegritySigner)
            .sign(message.toByteArray(Charsets.UTF_8))
        val encoded = signature.signatureP1363Base64
        if (signature.status != "signed" || signature.keyId.isNullOrBlank() || encoded.isNullOrBlank()) {
            throw IllegalStateException("recovery_signing_key_unavailable")
        }
        // A P-256 signature in IEEE P1363 form is r and s as two 32-byte values, so any other
        // decoded length is rejected; malformed Base64 makes decode throw.
        if (Base64.decode(encoded, Base64.NO_WRAP).size != 64) {
            throw IllegalStateException("recovery_signature_invalid")
        }
        return JSONObject(mapOf("keyId" to signature.keyId, "signature" to encoded)).toString()
    }

    fun prepare(
        db: SQLiteDatabase,
        companyId: String,
        operationId: String,
        idempotencyKey: String,
        payloadHash: String
    ): PreparedProof {
        // The key is derived the same way as in healthState, so both always address the same row.
        val stateKey = STATE_KEY_PREFIX + sha256(companyId)
        val current = readState(db, stateKey)
        // A stored sequence of 4 gives 5 here; after a reset to genesis, the chain starts again at
        // 1.
        val sequence = current.sequence + 1L
        // The element order defines the hashed text, so reordering or adding elements changes
        // every hash that follows.
        val unsigned = JSONArray()
            .put(CHAIN_VERSION)
            .put(companyId)
            .put(sequence)
            .put(current.chainHead)
            .put(payloadHash)
            .put(operationId)
            .put(idempotencyKey)
            .toString()
        // The "sha256:" prefix matches SHA256_HASH, so readState will accept this value as the
        // next head.
        val hash = "sha256:${sha256(unsigned)}"
        // A signing failure does not block the write; it is recorded as status "failed" together
        // with a coarse error code.
        val signature = runCatching {
            (signerOverrideForTests ?: AndroidKeystoreAttendanceIntegritySigner)
                .sign(hash.toByteArray(Charsets.UTF_8))
        }.getOrElse { error -> AttendanceIntegritySignature(status = "failed", errorCode = coarseErrorCode(error)) }
        // Insertion order is kept; signer-provided fields appear only when the signer returned
        // them, and the algorithm labels only come with an actual signature.
        val fields = LinkedHashMap<String, Any>().apply {
            put("integrityChainVersion", CHAIN_VERSION)
            put("integritySequence", sequence)
            put("previousChainHash", current.chainHead)
            put("integrityChainHash", hash)
            // Carries "corrupt_reset_review" when this link had to restart from genesis.
            put("integrityStateStatus", current.status)
            put("integritySignatureStatus", signature.status)
            put("integrityKeySecurityLevel", signature.keySecurityLevel)
            signature.keyId?.let { put("integritySigningKeyId", it) }
            signature.publicKeySpkiBase64?.let { put("integrityPublicKey", it) }
            signature.signatureP1363Base64?.let { encoded ->
                put("integritySignature", encoded)
                put("integritySignatureEncoding", "ieee_p1363")
                put("integritySignatureAlgorithm", "SHA256withECDSA_P256")
            }
            signature.errorCode?.let { put("integritySignatureErrorCode", it) }
        }
        // readState reads back only sequence and chainHead from this JSON; healthState reads the
        // last-signature fields.
        val stateJson = JSONObject().apply {
            put("version", CHAIN_VERSION)
            put("companyDigest", sha256(companyId))
            put("sequence", sequence)
            put("chainHead", hash)
            put("lastOperationId", operationId)
            put("lastSignatureStatus", signature.status)
            put("lastKeySecurityLevel", signature.keySecurityLevel)
            signature.keyId?.let { put("lastSigningKeyId", it) }
        }.toString()
        return PreparedProof(fields, stateKey, stateJson)
    }

    /**
     * Read-only; every branch reports Play Integrity as not configured and reliabilityEligible as
     * false.
     */
    fun healthState(db: SQLiteDatabase, companyId: String?): Map<String, Any?> {
        if (companyId.isNullOrBlank()) {
            return mapOf(
                "chainStatus" to "company_scope_missing",
                "playIntegrityStatus" to "not_configured",
                "reliabilityEligible" to false
            )
        }
        val stateKey = STATE_KEY_PREFIX + sha256(companyId)
        db.query(
            SCHEMA_META_TABLE,
            arrayOf("meta_value", "updated_at"),
            "meta_key = ?",
            arrayOf(stateKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return mapOf(
                    "chainStatus" to "not_started",
                    "sequence" to 0L,
                    "playIntegrityStatus" to "not_configured",
                    "reliabilityEligible" to false
                )
            }
            // Only a value that is not a JSON object yields corrupt_review; missing fields fall
            // back to defaults such as sequence 0 or "unknown".
            return runCatching {
                val state = JSONObject(cursor.getString(0))
                mapOf(
                    "chainStatus" to "ready",
                    "sequence" to state.optLong("sequence", 0L),
                    "lastSignatureStatus" to state.optString("lastSignatureStatus", "unknown"),
                    "keySecurityLevel" to state.optString("lastKeySecurityLevel", "unknown"),
                    "signingKeyId" to state.optString("lastSigningKeyId").ifBlank { null },
                    "updatedAt" to cursor.getLong(1),
                    "playIntegrityStatus" to "not_configured",
                    "reliabilityEligible" to false
                )
            }.getOrElse {
                mapOf(
                    "chainStatus" to "corrupt_review",
                    "playIntegrityStatus" to "not_configured",
                    "reliabilityEligible" to false
                )
            }
        }
    }

    internal fun resetForTests() {
        signerOverrideForTests = null
    }

    /**
     * A missing row means a fresh chain in the "ready" state; an unreadable row or one with
     * invalid fields also restarts at genesis but is flagged for review.
     */
    private fun readState(db: SQLiteDatabase, stateKey: String): ChainState {
        db.query(
            SCHEMA_META_TABLE,
            arrayOf("meta_value"),
            "meta_key = ?",
            arrayOf(stateKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return ChainState(0L, GENESIS_CHAIN_HASH, "ready")
            }
            return runCatching {
                val parsed = JSONObject(cursor.getString(0))
                // Defaults to -1 so that a missing sequence fails the check below.
                val sequence = parsed.optLong("sequence", -1L)
                val head = parsed.optString("chainHead")
                if (sequence >= 0L && SHA256_HASH.matches(head)) {
                    ChainState(sequence, head, "ready")
                } else {
                    ChainState(0L, GENESIS_CHAIN_HASH, "corrupt_reset_review")
                }
            }.getOrElse {
                ChainState(0L, GENESIS_CHAIN_HASH, "corrupt_reset_review")
            }
        }
    }

    /**
     * Returns 64 lowercase hex characters; Locale.US fixes the digits whatever the device locale
     * is.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) }
    }

    /**
     * Only keystore or provider failures get their own code; every other throwable collapses to
     * "signing_failed".
     */
    private fun coarseErrorCode(error: Throwable): String = when (error) {
        is KeyStoreException, is NoSuchProviderException -> "keystore_unavailable"
        else -> "signing_failed"
    }
}
