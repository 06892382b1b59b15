/*
 * Checks a JSON recovery pack before anything uses it and returns the parsed body, failing on the
 * first broken rule with a short code. validate works in order: it caps the size and parses the
 * text, then checks the envelope fields, scope and sequence range. It then walks the records in
 * order, checking each one's table, columns, identity and scope. Outbox_v2 rows also pass through
 * validateReviewEvidence, and every payload_json goes through rejectPrivateData. hash and streamId
 * give lowercase SHA-256 hex strings, so values such as previousPackId can be compared against
 * them.
 */
package ro.talvarel.attendancecore

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Shared validator for the strict recovery envelope of both sources. */
object AttendanceRecoveryPack {
    const val FORMAT = "AttendanceRecoveryEnvelopeV1"
    const val MAX_RECORDS = 200
    const val MAX_PACK_BYTES = 1_048_576
    const val MAX_PLAIN_BYTES = 700 * 1024
    const val MAX_SPOOL_BYTES = 64L * 1024L * 1024L

    /**
     * Each allowed source table maps to its exact column set. A row must carry all of these keys
     * and no others, except that outbox_v2 may add review_resolution_json. Any table not listed
     * here is rejected.
     */
    private val columns = mapOf(
        "sessions" to "session_id company_id worker_id project_id project_name runtime_candidate_key runtime_site_name candidate_id candidate_role automation_lifecycle_kind boundary_phase check_in_ts check_out_ts status created_at".split(' ').toSet(),
        "time_entries_v2" to "entry_id session_id server_entry_id company_id worker_id project_id project_name date_key check_in_ts check_out_ts hours_worked operational_state interrupted_at interruption_reason interruption_operation_id interruption_idempotency_key local_revision status operation_id idempotency_key fallback_step needs_review sync_state created_at".split(' ').toSet(),
        "outbox_v2" to "outbox_id operation_id idempotency_key company_id worker_id project_id entry_id session_id session_generation event_type payload_json state last_error_code server_receipt_status server_receipt_id server_receipt_at server_receipt_error_code payload_hash created_at".split(' ').toSet(),
        "native_checkout_claims_v2" to "claim_key native_transition_id native_outbox_id company_id worker_id project_id entry_id session_id claim_state last_resolution_kind".split(' ').toSet(),
        "attendance_sync_outbox" to "outbox_id company_id worker_id project_id operation_id payload_json state created_at".split(' ').toSet(),
        "recovery_barrier_v1" to "company_id worker_id project_id captured_through".split(' ').toSet(),
    )

    /**
     * These are the only keys a payload_json object may hold, with camelCase and snake_case
     * spellings listed separately. It has no plain "version" or "reason", so those keys pass only
     * through the interruption set below.
     */
    private val payloadColumns = ("companyId company_id workerId worker_id projectId project_id projectName project_name operation_id fix_confidence_class health_counters fallback_reason_code native_transition_id native_outbox_id claim_key completion_owner recovery_origin locationProofState requiresReview reviewReason entry_id entryId session_id sessionId check_in check_out checkIn checkOut checkInTs checkOutTs hours_worked hoursWorked date dateKey operationId idempotencyKey sessionGeneration session_generation device_clock_offset_ms deviceClockOffsetMs source location location_check_out notes policy_flag policy_behavior supervisor_review_required manual_override manual_photo_uri gps_accuracy_at_checkin missing_gps location_unavailable_reason dependsOnInterruption interruptionVersion interruptedAt interruptionReason expectedLocalRevision nativeInterruption resolvesInterruptionOperationId kind sourceContract action siteId siteName recordedAt nativeClockSkewCorrectedMs ambiguousOverlap buildFingerprint triggerReason localEntryId offlineV2SessionId offlineV2EntryId nativeTransitionId nativeCheckInOperationId wakeOperationId parentOperationId correlationId transitionSemantics materializationState candidateId runtimeCandidateKey runtimeSiteName candidateRole automationLifecycleKind boundaryPhase candidateList geometryResult accuracy provider motionState isMocked fixConfidenceClass healthCounters timeTrust capturedElapsedRealtimeMs bootCount serverTimeAnchorAgeMs payloadHash integrityChainVersion integritySequence previousChainHash integrityChainHash integrityStateStatus integritySignatureStatus integrityKeySecurityLevel integritySigningKeyId integrityPublicKey integritySignature integritySignatureEncoding integritySignatureAlgorithm integritySignatureErrorCode").split(' ').toSet()
    /**
     * These extra payload keys are accepted only when validate marks the payload as a native
     * interruption.
     */
    private val nativeInterruptionColumns = setOf("version", "reason", "originCheckInOperationId")

    /**
     * Masking with 0xff keeps negative bytes as two hex digits, so the result is always 64
     * lowercase hex characters.
     */
    fun hash(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun hash(text: String): String = hash(text.toByteArray(Charsets.UTF_8))

    /**
     * The fixed tag and six scope fields go through JSONArray.toString, which quotes and
     * comma-separates them, so the split between fields stays part of the hash. The order matters,
     * and getString throws if any field is missing.
     */
    fun streamId(body: JSONObject): String = hash(JSONArray(listOf(
        "recovery_stream_v1",
        body.getString("companyId"),
        body.getString("workerId"),
        body.getString("projectId"),
        body.getString("installKeyId"),
        body.getString("source"),
        body.getString("epoch"),
    )).toString())

    /**
     * Only a finite, whole Number in [0, 2^53) passes. For example, 3.0 gives 3, while 3.5, -1,
     * 2^53 and the string "5" all fail.
     */
    private fun integer(body: JSONObject, field: String): Long {
        val value = body.get(field)
        require(value is Number && value.toDouble().isFinite() && value.toDouble() == value.toLong().toDouble() && value.toLong() in 0L until (1L shl 53))
            { "recovery_integer_required" }
        return value.toLong()
    }

    /** Validates a plain recovery pack and returns its parsed body. */
    fun validate(plain: String): JSONObject {
        // Cap the UTF-8 size before parsing.
        require(plain.toByteArray(Charsets.UTF_8).size <= MAX_PLAIN_BYTES) { "recovery_pack_too_large" }
        // Malformed text throws JSONException here rather than one of the require codes.
        val body = JSONObject(plain)
        // The envelope must carry exactly these fields and version 1.
        val expected = setOf("version", "companyId", "workerId", "projectId", "installKeyId", "source",
            "epoch", "fromSequence", "toSequence", "baselineCompleteSequence", "previousPackId", "records")
        // A missing key and an extra key both fail the set comparison. Because version goes
        // through integer, 1.0 is accepted as 1.
        require(body.keys().asSequence().toSet() == expected && integer(body, "version") == 1L) { "recovery_version_or_fields" }
        // Each scope value must really be a JSON string: a number would fail the is-String test
        // even though getString could coerce it.
        require(listOf("companyId", "workerId", "projectId", "installKeyId", "epoch")
            .all { body.get(it) is String && body.getString(it).isNotBlank() && body.getString(it).length <= 256 }) { "recovery_scope_required" }
        // The source value decides which tables the record loop accepts.
        require(body.getString("source") in setOf("offline_v2", "native")) { "recovery_source_unknown" }
        val fromSequence = integer(body, "fromSequence")
        val toSequence = integer(body, "toSequence")
        val records = body.getJSONArray("records")
        // The count of records must equal the span. For example, fromSequence 5 and toSequence 7
        // need exactly 3 records. An empty pack, or one with more than 200 records, fails.
        require(fromSequence > 0L && toSequence >= fromSequence && toSequence <= 9_007_199_254_740_991L &&
            toSequence - fromSequence + 1L == records.length().toLong() && records.length() in 1..MAX_RECORDS)
            { "recovery_sequence_gap_or_limit" }
        // The key is always present because of the exact-field check, so only a JSON null skips
        // this block. A baseline may range from 0 up to toSequence.
        if (!body.isNull("baselineCompleteSequence")) {
            val baselineSequence = integer(body, "baselineCompleteSequence")
            require(baselineSequence in 0..toSequence) { "recovery_baseline_ahead" }
        }
        if (!body.isNull("previousPackId")) {
            // The value must have the same lowercase 64-hex shape that hash produces.
            require(body.getString("previousPackId").matches(Regex("[a-f0-9]{64}"))) { "recovery_previous_invalid" }
        }
        for (index in 0 until records.length()) {
            val record = records.getJSONObject(index)
            val recordFields = setOf("sequence", "sourceTable", "recordId", "changeKind", "record")
            require(record.keys().asSequence().toSet() == recordFields) { "recovery_record_fields" }
            // Sequences must follow the array position with no gaps. With fromSequence 5, the
            // record at index 2 must say 7.
            require(integer(record, "sequence") == fromSequence + index && record.getString("changeKind") in setOf("upsert", "tombstone"))
                { "recovery_record_gap" }
            val table = record.getString("sourceTable")
            // Barrier rows are allowed for either source. Otherwise native packs may carry only
            // attendance_sync_outbox, and offline_v2 packs anything but it. For example, native
            // with sessions gives true == false and is rejected, while offline_v2 with outbox_v2
            // gives false == false and passes.
            require(table == "recovery_barrier_v1" || ((body.getString("source") == "native") == (table == "attendance_sync_outbox")))
                { "recovery_source_mismatch" }
            // An unknown table fails through error, which throws IllegalStateException rather than
            // the IllegalArgumentException raised by require.
            val tableColumns = columns[table] ?: error("recovery_table_not_allowed")
            val row = record.getJSONObject("record")
            // Once present, even as JSON null, the review_resolution_json key joins the required
            // set, and only outbox_v2 may have it.
            val allowed = tableColumns + if (table == "outbox_v2" && row.has("review_resolution_json")) setOf("review_resolution_json") else emptySet()
            require(row.keys().asSequence().toSet() == allowed) { "recovery_column_not_allowed" }
            // This runs after the exact-column check, so the state column is known to exist here.
            if (table == "outbox_v2") validateReviewEvidence(row)
            // Every row's scope columns must match the envelope, including barrier rows.
            listOf("companyId" to "company_id", "workerId" to "worker_id", "projectId" to "project_id")
                .forEach { (envelopeField, rowField) -> require(body.getString(envelopeField) == row.getString(rowField))
                    { "recovery_record_scope_mismatch" } }
            if (table == "recovery_barrier_v1") {
                // The barrier must name baseline_complete and capture everything before itself.
                // For example, sequence 42 needs captured_through 41.
                require(record.getString("recordId") == "baseline_complete" &&
                    row.getLong("captured_through") == record.getLong("sequence") - 1L) { "recovery_barrier_invalid" }
            } else {
                // The else branch covers both outbox_v2 and attendance_sync_outbox, which are
                // keyed by outbox_id.
                val key = when (table) { "sessions" -> "session_id"; "time_entries_v2" -> "entry_id"
                    "native_checkout_claims_v2" -> "claim_key"; else -> "outbox_id" }
                val recordId = record.getString("recordId")
                require(recordId.isNotBlank() && recordId == row.getString(key)) { "recovery_record_identity" }
                // Only the two outbox tables list payload_json among their columns.
                if (row.has("payload_json")) {
                    val payloadText = row.getString("payload_json")
                    val payload = JSONObject(payloadText)
                    // The version test compares as a double, so a payload version of 1 or 1.0 both
                    // qualify.
                    val nativeInterruption = table == "attendance_sync_outbox" &&
                        payload.opt("kind") == "attendance_native_commit" &&
                        payload.opt("action") == "session_interrupted" &&
                        payload.opt("sourceContract") == "attendance_core_interruption_v1" &&
                        (payload.opt("version") as? Number)?.toDouble() == 1.0
                    // Any key outside payloadColumns fails unless this is a native interruption
                    // and the key is one of its three extra fields.
                    payload.keys().asSequence().all { it in payloadColumns || nativeInterruption && it in nativeInterruptionColumns }
                        .let { require(it) { "recovery_payload_version_unsupported" } }
                    if (nativeInterruption) {
                        val reason = payload.opt("reason") as? String
                        // A missing key and a JSON null both leave origin as null, which is
                        // allowed. Any other value must be a non-blank string of at most 256
                        // characters.
                        val origin = if (payload.isNull("originCheckInOperationId")) null else payload.opt("originCheckInOperationId")
                        require(reason != null && reason.isNotBlank() && reason.length <= 160 &&
                            (origin == null || origin is String && origin.isNotBlank() && origin.length <= 256))
                        { "recovery_interruption_identity_invalid" }
                    }
                    // The private-data scan covers the whole payload tree, not just its top-level
                    // keys.
                    rejectPrivateData(payload)
                    // Both spellings of each scope key are checked. An absent or null key is
                    // skipped, but a present one must equal the envelope value.
                    listOf("companyId" to "company_id", "workerId" to "worker_id", "projectId" to "project_id")
                        .forEach { (envelopeField, rowField) -> listOf(envelopeField, rowField).forEach { key ->
                            require(payload.isNull(key) || payload.getString(key) == body.getString(envelopeField))
                            { "recovery_payload_scope_mismatch" }
                        } }
                }
            }
        }
        return body
    }

    /**
     * A resolution document and the resolved_by_review state must appear together. A null
     * resolution with that state fails, and so does a resolution paired with any other state.
     */
    private fun validateReviewEvidence(row: JSONObject) {
        if (row.isNull("review_resolution_json")) {
            require(row.optString("state") != "resolved_by_review") { "recovery_review_resolution_required" }
            return
        }
        val text = row.getString("review_resolution_json")
        require(text.length <= 16_384 && row.optString("state") == "resolved_by_review")
        { "recovery_review_resolution_invalid" }
        val resolution = JSONObject(text)
        val base = setOf("schemaVersion", "revision", "status", "decision", "operationApplied",
            "commandReceiptId", "originalOperationFingerprint", "resolvedAt", "actorId",
            "targetFingerprint", "reason")
        // officialResultRef is optional. When present, it must pass the same string checks as
        // commandReceiptId and actorId.
        val expected = if (resolution.has("officialResultRef")) base + "officialResultRef" else base
        // Besides the shape checks, operationApplied must be true for adopt_phone and
        // integrity_review and false for keep_official and explicit_correction. For example,
        // keep_official with operationApplied true fails.
        require(resolution.keys().asSequence().toSet() == expected &&
            integer(resolution, "schemaVersion") == 1L && integer(resolution, "revision") > 0L &&
            integer(resolution, "resolvedAt") > 0L && resolution.opt("status") == "resolved_by_review" &&
            listOf("originalOperationFingerprint", "targetFingerprint").all {
                (resolution.opt(it) as? String)?.matches(Regex("[a-f0-9]{64}")) == true
            } &&
            (listOf("commandReceiptId", "actorId") + if (resolution.has("officialResultRef")) listOf("officialResultRef") else emptyList())
                .all { resolution.opt(it) is String && resolution.getString(it).isNotBlank() && resolution.getString(it).length <= 256 } &&
            resolution.opt("reason") is String && resolution.getString("reason").isNotBlank() &&
            resolution.getString("reason").length <= 2000 &&
            resolution.optString("decision") in setOf("keep_official", "adopt_phone", "explicit_correction", "integrity_review") &&
            resolution.opt("operationApplied") is Boolean &&
            resolution.getBoolean("operationApplied") == (resolution.optString("decision") in setOf("adopt_phone", "integrity_review")))
        { "recovery_review_resolution_invalid" }
    }

    // Field names that must not carry a non-null value anywhere in a payload.
    private val forbidden = Regex("(?i)(token|password|credential|authorization|cookie|secret|refresh_token|access_token|photo|portrait|gpsSamples|locationSamples|rawReplay)")
    /**
     * The depth check runs before the type check, so even a scalar nested more than 12 levels down
     * fails. A key is tested only when its value is non-null, and the test matches substrings:
     * accessTokenHash is caught by "token". Each array may hold at most 200 elements.
     */
    private fun rejectPrivateData(value: Any?, depth: Int = 0) {
        require(depth <= 12) { "recovery_payload_depth" }
        if (value is JSONObject) {
            val keys = value.keys()
            while (keys.hasNext()) { val key = keys.next(); if (!value.isNull(key)) require(!forbidden.containsMatchIn(key)) { "recovery_private_field" }; rejectPrivateData(value.opt(key), depth + 1) }
        } else if (value is JSONArray) {
            require(value.length() <= MAX_RECORDS) { "recovery_payload_array_limit" }
            for (index in 0 until value.length()) rejectPrivateData(value.opt(index), depth + 1)
        }
    }
}
