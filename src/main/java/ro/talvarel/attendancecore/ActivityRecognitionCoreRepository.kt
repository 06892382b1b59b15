/*
 * Stores on-device activity recognition state in SQLite and turns classified observations into
 * durable sync records. A profile is configured first and then a session is started. After that,
 * observations and location updates must pass consent, privacy-window and raw-retention checks
 * before they update a single-row live state, a single-row open segment and a provider state.
 * Durable snapshots and closed segments are queued in an outbox that callers page through and
 * acknowledge, while diagnostics go to a capped log. Live, segment and provider state are read
 * through scrub steps that cut raw fields once retention has expired. Each public write runs
 * inside one transaction, so a check that fails midway leaves nothing written.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import java.util.UUID
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Every ingest path relies on the AttendanceCoreRepository built here for the privacy clock, the
 * raw-retention clock and the capture-eligibility check. The database helper is a shared instance,
 * and the methods below pass its writable handle to the private helpers so those helpers join the
 * caller's transaction.
 */
class ActivityRecognitionCoreRepository(context: Context) {
    /**
     * Both fields use the application context, so the repository keeps no reference to a
     * shorter-lived context that it was constructed with.
     */
    private val dbHelper = ActivityRecognitionCoreDatabaseHelper.getInstance(context.applicationContext)
    private val attendance = AttendanceCoreRepository(context.applicationContext)

    /**
     * Replaces the whole stored config (profile plus site and zone snapshots), marks the provider
     * state as "configured" and logs a diagnostic. The profile stored here is what
     * getProfileMutable later reads for consent, placements and cadences.
     */
    fun configureRecognitionProfile(
        profile: Map<String, Any?>,
        siteSnapshot: List<Map<String, Any?>>,
        zoneSnapshot: List<Map<String, Any?>>,
    ): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        val config = mutableMapOf(
            "profile" to profile,
            "siteSnapshot" to siteSnapshot,
            "zoneSnapshot" to zoneSnapshot,
            "updatedAt" to now,
        )
        // The config write, provider update and diagnostic either all commit or all roll back. The
        // provider state never shows "configured" for a config that was not saved.
        db.beginTransaction()
        try {
            // Overwrites the single config row. A field left out of the new profile is gone
            // afterwards, not kept from the previous profile.
            writeSingletonJson(db, "activity_recognition_config_snapshot", "config_json", config, now)
            updateProviderState(db, "configured", mapOf(
                "lastReason" to "configure_profile",
                "lastConfiguredAt" to now,
                "profileId" to stringValue(profile["profileId"]),
                "profileVersion" to stringValue(profile["profileVersion"]),
                "siteCount" to siteSnapshot.size,
                "zoneCount" to zoneSnapshot.size,
            ), now)
            appendDiagnostic(
                db,
                "activity_recognition_profile_configured",
                "Activity recognition profile updated",
                mapOf(
                    "profileId" to stringValue(profile["profileId"]),
                    "profileVersion" to stringValue(profile["profileVersion"]),
                    "siteCount" to siteSnapshot.size,
                    "zoneCount" to zoneSnapshot.size,
                ),
                now,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The ids go through stringValue, so a blank profileId is reported as null. Example: a
        // profileId of "  " comes back as null.
        return mapOf(
            "configured" to true,
            "profileId" to stringValue(profile["profileId"]),
            "profileVersion" to stringValue(profile["profileVersion"]),
            "siteCount" to siteSnapshot.size,
            "zoneCount" to zoneSnapshot.size,
        )
    }

    /**
     * Consent and the privacy window are checked before the ids are validated. An ineligible call
     * therefore reports privacy_not_eligible even when the session id is missing.
     */
    fun startRecognitionSession(sessionContext: Map<String, Any?>): Map<String, Any?> {
        // Uses the attendance privacy clock, not the wall clock, for both the eligibility check
        // and the stored start time.
        val now = attendance.getPrivacyClockNow()
        if (!isConsentGranted() || !privacyAllows(sessionContext, now)) {
            return mapOf("started" to false, "reason" to "privacy_not_eligible")
        }
        val db = dbHelper.writableDatabase
        val sessionId =
            stringValue(sessionContext["sessionId"]) ?: return mapOf("started" to false, "reason" to "missing_session_id")
        val workerId =
            stringValue(sessionContext["workerId"]) ?: return mapOf("started" to false, "reason" to "missing_worker_id")
        val companyId =
            stringValue(sessionContext["companyId"]) ?: return mapOf("started" to false, "reason" to "missing_company_id")
        // The stored session keeps every field the caller sent. It only overwrites the ids with
        // their trimmed forms and adds the start and update times.
        val sessionSnapshot = sessionContext.toMutableMap().apply {
            put("workerId", workerId)
            put("companyId", companyId)
            put("startedAt", now)
            put("updatedAt", now)
        }
        // Both reads happen before the transaction starts. Keys such as lastDurableSnapshotAt and
        // liveStateCadenceMs carry over from the previous live state into the new session.
        val liveState = getLiveStateMutable(db)
        val profile = getProfileMutable(db)
        db.beginTransaction()
        try {
            writeSingletonJson(db, "activity_recognition_session_snapshot", "session_json", sessionSnapshot, now)
            // Any segment left open from an earlier session is discarded here without being
            // emitted to the outbox.
            clearSegmentState(db, now)
            liveState["sessionId"] = sessionId
            liveState["projectId"] = stringValue(sessionContext["projectId"])
            liveState["timeEntryId"] = stringValue(sessionContext["timeEntryId"])
            liveState["activeTaskId"] = stringValue(sessionContext["activeTaskId"])
            liveState["zoneId"] = stringValue(sessionContext["zoneId"])
            liveState["isOnSite"] = booleanValue(sessionContext["isOnSite"])
            // With no placement given, the live state shows "trouser_pocket".
            liveState["placement"] = stringValue(sessionContext["placement"]) ?: "trouser_pocket"
            liveState["supportedPlacement"] = isSupportedPlacement(sessionContext["placement"], profile)
            // The live state starts in coarse power mode. A later observation's normalized
            // powerMode replaces it.
            liveState["powerMode"] = "coarse"
            liveState["profileId"] = stringValue(profile["profileId"])
            liveState["profileVersion"] = stringValue(profile["profileVersion"])
            // freshnessMs is cleared here and is never trusted from storage, because
            // getLiveActivityState recomputes it from generatedAt on each read.
            liveState["freshnessMs"] = null
            writeLiveState(db, liveState, now)
            updateProviderState(db, "shadow_active_session", mapOf(
                "lastReason" to "start_session",
                "lastSessionId" to sessionId,
                "lastSessionStartedAt" to now,
            ), now)
            appendDiagnostic(
                db,
                "activity_recognition_session_started",
                "Activity recognition session started",
                mapOf(
                    "sessionId" to sessionId,
                    "workerId" to stringValue(sessionContext["workerId"]),
                    "projectId" to stringValue(sessionContext["projectId"]),
                    "timeEntryId" to stringValue(sessionContext["timeEntryId"]),
                ),
                now,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The provider state is read again after commit, so the caller sees the
        // "shadow_active_session" runtime that was just written.
        return mapOf("started" to true, "sessionId" to sessionId, "providerState" to getProviderStateMutable())
    }

    /**
     * Stops only the session whose id matches the stored one. The open segment is force-emitted,
     * the session row is cleared, and live state and provider state drop back to sleep/idle.
     */
    fun stopRecognitionSession(sessionId: String): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        val session = getSessionSnapshotMutable(db)
        val activeSessionId = stringValue(session["sessionId"])
        if (activeSessionId.isNullOrBlank()) {
            return mapOf("stopped" to false, "reason" to "no_active_session")
        }
        // A stale stop request for an older session is refused, and the live session stays
        // untouched.
        if (activeSessionId != sessionId) {
            return mapOf("stopped" to false, "reason" to "session_mismatch", "activeSessionId" to activeSessionId)
        }

        db.beginTransaction()
        var closedSegmentId: String? = null
        try {
            // forceEmit=true skips the 10-second minimum. Example: a 4-second segment is still
            // queued when the session stops, while a state transition would drop it. The result is
            // null when no segment was open or the segment was no longer readable.
            val closedSegment = closeCurrentSegmentIfNeeded(db, now, true, "stop_session")
            closedSegmentId = stringValue(closedSegment?.get("segmentId"))
            // Writing null stores a NULL session column. Later reads then find no sessionId, so
            // ingest calls return no_active_session.
            writeSingletonJson(db, "activity_recognition_session_snapshot", "session_json", null, now)
            // Read after the segment is closed, but inside the same transaction. Activity fields
            // such as coarseActivity stay in the live state; only the session links are cleared.
            val liveState = getLiveStateMutable(db)
            liveState["sessionId"] = null
            liveState["timeEntryId"] = null
            liveState["activeTaskId"] = null
            liveState["generatedAt"] = now
            liveState["powerMode"] = "sleep"
            liveState["freshnessMs"] = null
            writeLiveState(db, liveState, now)
            updateProviderState(db, "idle", mapOf(
                "lastReason" to "stop_session",
                "lastSessionId" to sessionId,
                "lastSessionStoppedAt" to now,
            ), now)
            appendDiagnostic(
                db,
                "activity_recognition_session_stopped",
                "Activity recognition session stopped",
                mapOf(
                    "sessionId" to sessionId,
                    "closedSegmentId" to closedSegmentId,
                ),
                now,
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return mapOf(
            "stopped" to true,
            "sessionId" to sessionId,
            "closedSegmentId" to closedSegmentId,
        )
    }

    /**
     * Returns the scrubbed live state with freshnessMs derived from generatedAt on the privacy
     * clock. Example: generatedAt 1000 and clock 4500 give 3500. A clock behind generatedAt gives
     * 0. A missing or non-positive generatedAt gives null.
     */
    fun getLiveActivityState(): Map<String, Any?> {
        return scrubLive(getLiveStateMutable(), attendance.rawRetentionClock()).toMutableMap().apply {
            val generatedAt = longValue(get("generatedAt"))
            this["freshnessMs"] = generatedAt
                ?.takeIf { it > 0 }
                ?.let { max(0L, attendance.getPrivacyClockNow() - it) }
        }
    }

    /**
     * Returns null unless there is a coarse activity and a known freshness no older than maxAgeMs.
     * Example: with maxAgeMs 30000, a freshness of 45000 gives null and 12000 returns the
     * activity.
     */
    fun getLatestCoarseTransition(maxAgeMs: Long): Map<String, Any?>? {
        val snapshot = getLiveActivityState()
        val coarseActivity = stringValue(snapshot["coarseActivity"]) ?: return null
        val freshnessMs = longValue(snapshot["freshnessMs"]) ?: return null
        if (freshnessMs > maxAgeMs) {
            return null
        }
        return mapOf(
            "coarseActivity" to coarseActivity,
            "freshnessMs" to freshnessMs,
        )
    }

    /**
     * An unscoped call only raises the limit to at least 1. A scoped call (input present) clamps
     * it to 1..200. Example: a limit of 500 with input becomes 200, and a limit of 0 without input
     * becomes 1.
     */
    @JvmOverloads
    fun listPendingActivitySnapshots(limit: Int, input: Map<String, Any?>? = null): List<Map<String, Any?>> {
        return listPendingOutboxRows(
            "snapshot",
            if (input == null) limit.coerceAtLeast(1) else limit.coerceIn(1, 200),
            input,
        )
    }

    /**
     * Same as the snapshot listing, but for segment rows, and the scoped cap is 100 rows.
     */
    @JvmOverloads
    fun listPendingActivitySegments(limit: Int, input: Map<String, Any?>? = null): List<Map<String, Any?>> {
        return listPendingOutboxRows(
            "segment",
            if (input == null) limit.coerceAtLeast(1) else limit.coerceIn(1, 100),
            input,
        )
    }

    /**
     * Settles one outbox row. "done" deletes the row. "retrying" or "failed" records the error,
     * bumps retry_count and stores the next retry time. The status defaults to "retrying" and is
     * matched without regard to case, so "DONE" is accepted.
     */
    fun ackActivitySync(result: Map<String, Any?>): Map<String, Any?> {
        val outboxId = stringValue(result["outboxId"])
            ?: return mapOf("acked" to false, "reason" to "missing_outbox_id")
        val status = (stringValue(result["status"]) ?: "retrying").lowercase()
        if (status !in setOf("done", "retrying", "failed")) {
            return mapOf("acked" to false, "reason" to "unsupported_status", "outboxId" to outboxId, "status" to status)
        }
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        try {
            // Reads the row's state and its raw-retention fields together, so that both checks
            // below use the same snapshot of the row.
            val row = db.rawQuery(
                "SELECT * FROM activity_recognition_sync_outbox WHERE outbox_id=?",
                arrayOf(outboxId),
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    null
                } else {
                    cursor.getString(cursor.getColumnIndexOrThrow("state")) to AttendanceRawRetention.read(cursor)
                }
            }
            // A missing row, a row in the retention_expired state, or a row that
            // AttendanceRawRetention no longer treats as readable is refused. The return inside
            // try ends the transaction without marking it successful, so nothing is written.
            if (row == null || row.first == "retention_expired" ||
                !AttendanceRawRetention.readable(row.second, attendance.rawRetentionClock())
            ) {
                return mapOf("acked" to false, "outboxId" to outboxId,
                    "reason" to "raw_retention_held_or_retired")
            }
            // "acked" is true only when the delete or update actually touched a row.
            val acked = if (status == "done") {
                db.delete("activity_recognition_sync_outbox", "outbox_id = ?", arrayOf(outboxId)) > 0
            } else {
                // Reads the retry count inside the same transaction before adding one. Example: a
                // row at 2 retries is stored with 3.
                val currentRetries = readOutboxRetryCount(db, outboxId)
                db.update(
                    "activity_recognition_sync_outbox",
                    ContentValues().apply {
                        put("state", status)
                        put("error_code", stringValue(result["errorCode"]))
                        put("error_message", stringValue(result["errorMessage"]))
                        put("retry_count", currentRetries + 1)
                        // When the result has no nextRetryAt, NULL is stored.
                        // listPendingOutboxRows treats a retrying row with a NULL retry time as
                        // due at once.
                        put("next_retry_at", longValue(result["nextRetryAt"]))
                        put("updated_at", now)
                    },
                    "outbox_id = ?",
                    arrayOf(outboxId),
                ) > 0
            }
            db.setTransactionSuccessful()
            return mapOf("acked" to acked, "outboxId" to outboxId, "status" to status)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns 0 when the row is absent, so a bump from there yields 1.
     */
    private fun readOutboxRetryCount(db: android.database.sqlite.SQLiteDatabase, outboxId: String): Int {
        return db.rawQuery(
            "SELECT retry_count FROM activity_recognition_sync_outbox WHERE outbox_id = ? LIMIT 1",
            arrayOf(outboxId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Always refuses, and ignores its input; no calibration label is stored.
     */
    fun captureCalibrationLabel(input: Map<String, Any?>): Map<String, Any?> {
        return mapOf(
            "accepted" to false,
            "reason" to "training_not_authorized",
        )
    }

    /**
     * Returns config, session, live state, provider state, outbox rows and recent diagnostics in
     * one map for inspection. The pending lists use unscoped scans of up to 100 rows. An empty
     * session snapshot comes back as null instead of an empty map.
     */
    fun exportDiagnostics(): Map<String, Any?> {
        return mapOf(
            "configSnapshot" to getConfigSnapshotMutable(),
            "sessionSnapshot" to getSessionSnapshotMutable().takeIf { it.isNotEmpty() },
            "liveState" to getLiveActivityState(),
            "providerState" to getProviderStateMutable(),
            "pendingSnapshots" to listPendingActivitySnapshots(100),
            "pendingSegments" to listPendingActivitySegments(100),
            "reviewRequiredOutbox" to listReviewRequiredOutbox(100),
            "recentDiagnostics" to listRecentDiagnostics(50),
        )
    }

    /**
     * Lists failed outbox rows, newest update first. The limit is raised to at least 1. Unlike the
     * pending scans, this one applies no raw-retention filter.
     */
    private fun listReviewRequiredOutbox(limit: Int): List<Map<String, Any?>> {
        val db = dbHelper.readableDatabase
        return db.rawQuery(
            """
                SELECT outbox_id, company_id, payload_kind, payload_json, state, error_code,
                       error_message, retry_count, created_at, updated_at
                FROM activity_recognition_sync_outbox
                WHERE state = 'failed'
                ORDER BY updated_at DESC
                LIMIT ?;
            """.trimIndent(),
            arrayOf(limit.coerceAtLeast(1).toString()),
        ).use { cursor ->
            val result = mutableListOf<Map<String, Any?>>()
            // Nullable text columns map to null, while the payload is parsed from JSON for each
            // row.
            while (cursor.moveToNext()) {
                result.add(
                    mapOf(
                        "outboxId" to cursor.getString(0),
                        "companyId" to if (cursor.isNull(1)) null else cursor.getString(1),
                        "payloadKind" to cursor.getString(2),
                        "payload" to ActivityRecognitionJson.parseJsonMap(cursor.getString(3)),
                        "state" to cursor.getString(4),
                        "errorCode" to if (cursor.isNull(5)) null else cursor.getString(5),
                        "errorMessage" to if (cursor.isNull(6)) null else cursor.getString(6),
                        "retryCount" to cursor.getInt(7),
                        "createdAt" to cursor.getLong(8),
                        "updatedAt" to cursor.getLong(9),
                    ),
                )
            }
            result
        }
    }

    fun isConsentGranted(): Boolean {
        // Consent holds only when the stored profile's flag parses as true. Example: true, 1,
        // "yes" or "TRUE" grant consent, while a missing flag or "maybe" does not.
        return booleanValue(getProfileMutable()["trackingConsentGranted"]) == true
    }

    /** Whether the profile enables the native activity transition bridge. */
    fun isNativeTransitionBridgeEnabled(): Boolean {
        return booleanValue(getProfileMutable()["nativeTransitionBridgeEnabled"]) == true
    }

    /** Confidence assigned to synthesized transitions; defaults to 50. */
    fun transitionSynthConfidence(): Double {
        return doubleValue(getProfileMutable()["transitionSynthConfidence"]) ?: 50.0
    }


    /** Whether the profile enables the background activity classifier. */
    fun isBackgroundClassifierEnabled(): Boolean {
        return booleanValue(getProfileMutable()["backgroundClassifierEnabled"]) == true
    }

    /** Background detection interval; defaults to 45 seconds. */
    fun backgroundDetectionIntervalMs(): Long {
        return longValue(getProfileMutable()["backgroundDetectionIntervalMs"]) ?: 45_000L
    }

    /** Minimum confidence for background classifier observations; defaults to 50. */
    fun backgroundMinConfidence(): Double {
        return doubleValue(getProfileMutable()["backgroundMinConfidence"]) ?: 50.0
    }

    /**
     * True when the latest live classification does not come from an android_ source
     * and was generated less than [windowMs] ago.
     */
    fun isForegroundClassificationRecent(windowMs: Long): Boolean {
        val liveState = getLiveStateMutable()
        val source = stringValue(liveState["classificationSource"]) ?: return false
        if (source.startsWith("android_")) return false
        val generatedAt = longValue(liveState["generatedAt"]) ?: return false
        // Age is measured on the privacy clock. Example: windowMs 10000, generatedAt 1000 and
        // clock 5000 give age 4000, so the result is true. A generatedAt ahead of the clock gives
        // a negative age, and the result is false.
        val age = attendance.getPrivacyClockNow() - generatedAt
        return age >= 0 && age < windowMs
    }

    /**
     * Ingests a natively captured transition into the active session once it
     * meets the background minimum confidence.
     */
    fun ingestNativeTransitionObservation(input: Map<String, Any?>): Map<String, Any?> {
        val session = getSessionSnapshotMutable()
        val sessionId = stringValue(session["sessionId"])
            ?: return mapOf("accepted" to false, "reason" to "no_active_session")
        val minConfidence = backgroundMinConfidence()
        // A missing confidence counts as 0. With the default minimum of 50, that observation is
        // refused, and so is 49.9, while 50.0 passes.
        val confidence = doubleValue(input["confidence"]) ?: 0.0
        if (confidence < minConfidence) {
            return mapOf("accepted" to false, "reason" to "below_confidence",
                "confidence" to confidence, "minConfidence" to minConfidence)
        }
        // Raw retention is stamped with the captured elapsed-realtime time, falling
        // back to the evidence summary's nanosecond timestamp.
        val capturedMs = longValue(input["capturedElapsedRealtimeMs"])
            ?: longValue(mapValue(input["evidenceSummary"])["elapsedRealtimeNanos"])?.let { it / 1_000_000L }
        // The retention fields come from capture on the raw-retention clock and overwrite any
        // retention fields with the same keys in the input.
        val observation = input.toMutableMap().apply {
            putAll(AttendanceRawRetention.capture(attendance.rawRetentionClock(), capturedMs))
        }
        // The active session id is written into the observation, so the session-match check in the
        // shared path always passes for native input.
        observation["sessionId"] = sessionId
        return ingestShadowObservationInternal(observation, locallyCaptured = true)
    }

    /**
     * External observations go through the shared path with locallyCaptured=false, so they must
     * also pass AttendanceRawRetention.copyAllowed.
     */
    fun ingestShadowObservation(input: Map<String, Any?>): Map<String, Any?> {
        return ingestShadowObservationInternal(input, locallyCaptured = false)
    }

    /**
     * Validates one observation and then, in one transaction, merges it into live state, may queue
     * a durable snapshot, extends or rolls the open segment, and updates provider state. The order
     * of checks decides the refusal reason reported: no session, session mismatch, consent,
     * privacy window, then raw retention.
     */
    private fun ingestShadowObservationInternal(
        input: Map<String, Any?>,
        locallyCaptured: Boolean,
    ): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        val session = getSessionSnapshotMutable(db)
        val sessionId = stringValue(session["sessionId"])
        val inputSessionId = stringValue(input["sessionId"])
        if (sessionId.isNullOrBlank()) {
            return mapOf("accepted" to false, "reason" to "no_active_session")
        }
        if (sessionId != inputSessionId) {
            return mapOf("accepted" to false, "reason" to "session_mismatch", "activeSessionId" to sessionId)
        }
        if (!isConsentGranted()) {
            return mapOf("accepted" to false, "reason" to "consent_revoked")
        }
        if (!privacyAllowsObservation(session, input)) {
            return mapOf("accepted" to false, "reason" to "privacy_not_eligible")
        }
        // Every observation must be readable. Only input that was not captured on this device also
        // needs copyAllowed.
        if (!AttendanceRawRetention.readable(input, attendance.rawRetentionClock()) ||
            !locallyCaptured &&
            !AttendanceRawRetention.copyAllowed(input, attendance.rawRetentionClock())
        ) {
            return mapOf(
                "accepted" to false,
                "reason" to "raw_retention_held_or_expired",
            )
        }
        // Consent is read again through the writable handle that the transaction will use.
        val profile = getProfileMutable(db)
        if (booleanValue(profile["trackingConsentGranted"]) != true) {
            return mapOf("accepted" to false, "reason" to "consent_revoked")
        }
        val providerState = getProviderStateMutable(db)
        // Normalization and the snapshot decision happen before the transaction. The decision
        // compares against the live state as it was before this observation.
        val normalizedObservation = normalizeObservation(input, session, profile, providerState, now)
        val previousLiveState = getLiveStateMutable(db)
        val shouldEmitSnapshot = shouldEmitDurableSnapshot(previousLiveState, normalizedObservation, profile)

        db.beginTransaction()
        try {
            // The same checks run again once the transaction is open, so the writes below go ahead
            // only if they still hold then. An early return here rolls back without writing.
            if (!isConsentGranted() || !privacyAllowsObservation(session, input)) {
                return mapOf("accepted" to false, "reason" to "privacy_not_eligible")
            }
            if (!AttendanceRawRetention.readable(input, attendance.rawRetentionClock()) ||
                !locallyCaptured &&
                !AttendanceRawRetention.copyAllowed(input, attendance.rawRetentionClock())
            ) {
                return mapOf(
                    "accepted" to false,
                    "reason" to "raw_retention_held_or_expired",
                )
            }
            // Starts from the previous live state, so keys the observation does not carry (such as
            // lastDurableSnapshotAt or liveStateCadenceMs) survive.
            val liveState = previousLiveState.toMutableMap().apply {
                // Removes retirement markers that scrubLive may have added, so fresh data does not
                // keep them.
                remove("rawRetiredAtUtc")
                remove("rawRetiredReason")
                putAll(normalizedObservation)
                put("sessionId", sessionId)
                put("projectId", stringValue(session["projectId"]))
                put("timeEntryId", stringValue(session["timeEntryId"]))
                // The observation's task, zone and profile values win. Session or profile values
                // fill in only when the observation lacks them.
                put("activeTaskId", stringValue(normalizedObservation["activeTaskId"]) ?: stringValue(session["activeTaskId"]))
                put("zoneId", stringValue(normalizedObservation["zoneId"]) ?: stringValue(session["zoneId"]))
                put("isOnSite", normalizedObservation["isOnSite"] ?: booleanValue(session["isOnSite"]))
                put("profileId", stringValue(normalizedObservation["profileId"]) ?: stringValue(profile["profileId"]))
                put("profileVersion", stringValue(normalizedObservation["profileVersion"]) ?: stringValue(profile["profileVersion"]))
                // The live state has just been refreshed, so freshness is stored as 0. Readers
                // recompute it from generatedAt anyway.
                put("freshnessMs", 0)
            }
            // The snapshot payload is built from the merged live state, so it carries session
            // links and fallbacks that the raw observation lacks.
            val snapshotId = if (shouldEmitSnapshot) {
                val snapshotPayload = buildSnapshotPayload(session, liveState, providerState, profile)
                val snapId = stringValue(snapshotPayload["snapshotId"])
                enqueueOutbox(db, "snapshot", snapshotPayload, now)
                // Stamping the observation time here sets the reference point for the next cadence
                // check in shouldEmitDurableSnapshot.
                liveState["lastDurableSnapshotAt"] = longValue(normalizedObservation["generatedAt"]) ?: now
                appendDiagnostic(
                    db,
                    "activity_recognition_snapshot_emitted",
                    "Durable activity snapshot emitted",
                    mapOf(
                        "snapshotId" to snapId,
                        "sessionId" to sessionId,
                        "fineActivity" to stringValue(liveState["fineActivity"]),
                        "coarseActivity" to stringValue(liveState["coarseActivity"]),
                    ),
                    now,
                )
                snapId
            } else {
                null
            }
            // The live state is written before the segment is advanced. advanceSegmentState works
            // from the in-memory liveState, not from this row.
            writeLiveState(db, liveState, now)
            // True only when an existing segment was closed and a new one opened. A first segment,
            // or an extended segment, gives false.
            val nextSegmentOpened = advanceSegmentState(
                db,
                session,
                liveState,
                providerState,
                shouldEmitSnapshot,
                now,
            )
            updateProviderState(db, "shadow_active_session", mapOf(
                "lastReason" to "shadow_observation",
                "lastObservationAt" to (longValue(normalizedObservation["generatedAt"]) ?: now),
                "lastCoarseActivity" to stringValue(liveState["coarseActivity"]),
                "lastFineActivity" to stringValue(liveState["fineActivity"]),
            ), now)
            db.setTransactionSuccessful()
            return mapOf(
                "accepted" to true,
                "sessionId" to sessionId,
                "snapshotEmitted" to shouldEmitSnapshot,
                "snapshotId" to snapshotId,
                "segmentTransitioned" to nextSegmentOpened,
            )
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Records the latest location context in provider state. If a readable segment is open, it
     * also updates that segment's locations, zone, on-site flag and step, distance and floor
     * totals.
     */
    fun ingestLocationContext(input: Map<String, Any?>): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        val session = getSessionSnapshotMutable(db)
        val sessionId = stringValue(session["sessionId"])
        val inputSessionId = stringValue(input["sessionId"])
        if (sessionId.isNullOrBlank()) {
            return mapOf("accepted" to false, "reason" to "no_active_session")
        }
        if (sessionId != inputSessionId) {
            return mapOf("accepted" to false, "reason" to "session_mismatch", "activeSessionId" to sessionId)
        }
        // A missing timestamp is checked as time 0 against the privacy window.
        if (!isConsentGranted() || !privacyAllows(session, longValue(input["timestamp"]) ?: 0L)) {
            return mapOf("accepted" to false, "reason" to "privacy_not_eligible")
        }
        // Location input must pass copyAllowed whether or not it was captured locally.
        if (!AttendanceRawRetention.copyAllowed(input, attendance.rawRetentionClock())) {
            return mapOf(
                "accepted" to false,
                "reason" to "raw_retention_held_or_expired",
            )
        }

        db.beginTransaction()
        try {
            // Repeated inside the transaction for the same reason as in observation ingest. An
            // early return rolls back.
            if (!isConsentGranted() ||
                !privacyAllows(session, longValue(input["timestamp"]) ?: 0L)
            ) {
                return mapOf("accepted" to false, "reason" to "privacy_not_eligible")
            }
            if (!AttendanceRawRetention.copyAllowed(input, attendance.rawRetentionClock())) {
                return mapOf(
                    "accepted" to false,
                    "reason" to "raw_retention_held_or_expired",
                )
            }
            // The whole input map is kept as lastLocationContext. Later observations and segments
            // draw their location from it through copyLocation.
            val providerState = getProviderStateMutable(db).apply {
                put("lastLocationContext", input)
                put("lastLocationAt", longValue(input["timestamp"]) ?: now)
                put("lastLocationProvider", stringValue(input["provider"]))
                put("lastZoneId", stringValue(input["zoneId"]))
                put("lastIsOnSite", booleanValue(input["isOnSite"]))
            }
            writeSingletonJson(db, "activity_recognition_provider_state", "state_json", providerState, now)

            // The segment is only touched when one is open and still readable. Otherwise only the
            // provider state changes.
            val segment = getSegmentStateMutable(db)
            if (segment.isNotEmpty() &&
                AttendanceRawRetention.readable(
                    segment,
                    attendance.rawRetentionClock(),
                )
            ) {
                // copiedInput is null when copyLocation refuses to copy the input into this
                // segment. In that case neither the location nor the totals change, but zone and
                // on-site may still change.
                val copiedInput = AttendanceRawRetention.copyLocation(
                    input,
                    segment,
                    attendance.rawRetentionClock(),
                )
                val inputLocation = copiedInput?.let { buildLocationObject(it) }
                if (inputLocation != null) {
                    // startLocation is set only once per segment, and endLocation follows each
                    // accepted location.
                    if (segment["startLocation"] == null) {
                        segment["startLocation"] = inputLocation
                    }
                    segment["endLocation"] = inputLocation
                }
                // A blank or missing zone in the input keeps the segment's current zone.
                segment["zoneId"] = stringValue(input["zoneId"]) ?: segment["zoneId"]
                if (input.containsKey("isOnSite")) {
                    segment["isOnSite"] = booleanValue(input["isOnSite"])
                }
                if (copiedInput != null) {
                    // These totals come from top-level input fields, not from an evidence summary.
                    // Example: a segment at 120 steps with stepsSinceLast 30 becomes 150.
                    segment["totalSteps"] = (longValue(segment["totalSteps"]) ?: 0L) + (longValue(input["stepsSinceLast"]) ?: 0L)
                    segment["totalDistance"] = (doubleValue(segment["totalDistance"]) ?: 0.0) + (doubleValue(input["distanceMeters"]) ?: 0.0)
                    segment["floorsClimbed"] = (doubleValue(segment["floorsClimbed"]) ?: 0.0) + (doubleValue(input["floorsClimbed"]) ?: 0.0)
                    segment["lastLocationTimestamp"] = longValue(input["timestamp"]) ?: now
                    // Only segments that already carry retention fields take on the earliest
                    // retention values from the input.
                    if (segment["rawRetentionVersion"] != null) {
                        segment.putAll(AttendanceRawRetention.earliest(segment, input))
                    }
                }
                writeSingletonJson(db, "activity_recognition_segment_state", "segment_json", segment, now)
            }

            db.setTransactionSuccessful()
            return mapOf("accepted" to true, "sessionId" to sessionId)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Decides whether the observation continues the open segment or starts a new one. It compares
     * a signature built from the activity, zone, source, placement and power mode, and also checks
     * for retention changes.
     */
    private fun advanceSegmentState(
        db: android.database.sqlite.SQLiteDatabase,
        session: Map<String, Any?>,
        observation: Map<String, Any?>,
        providerState: Map<String, Any?>,
        snapshotEmitted: Boolean,
        now: Long,
    ): Boolean {
        val current = getSegmentStateMutable(db)
        // Example: fine "walking", zone "z1", the default source, "trouser_pocket" and
        // "fine_burst" give "walking|z1|js_sensor_fusion_shadow|trouser_pocket|fine_burst". A null
        // part is written as "null".
        val nextSignature = listOf(
            stringValue(observation["fineActivity"]) ?: stringValue(observation["coarseActivity"]) ?: "unknown",
            stringValue(observation["zoneId"]),
            stringValue(observation["classificationSource"]),
            stringValue(observation["placement"]),
            stringValue(observation["powerMode"]),
        ).joinToString("|")
        // With no open segment, the observation opens the first one. No segment is closed, so the
        // result is false.
        if (current.isEmpty()) {
            writeSingletonJson(
                db,
                "activity_recognition_segment_state",
                "segment_json",
                startNewSegment(session, observation, providerState, nextSignature, snapshotEmitted, now),
                now,
            )
            return false
        }
        // True when exactly one of the two carries a retention version. Retained and unretained
        // evidence are never merged into one segment.
        val rawRetentionBoundaryChanged =
            (current["rawRetentionVersion"] != null) != (observation["rawRetentionVersion"] != null)
        // The segment is extended only when the signature matches, the retention boundary did not
        // change, and the stored segment has not expired.
        if (stringValue(current["segmentSignature"]) == nextSignature && !rawRetentionBoundaryChanged &&
            !AttendanceRawRetention.expired(current, attendance.rawRetentionClock())
        ) {
            extendSegment(current, observation, providerState, snapshotEmitted, now)
            writeSingletonJson(db, "activity_recognition_segment_state", "segment_json", current, now)
            return false
        }
        // forceEmit=false, so a segment shorter than MIN_SEGMENT_DURATION_MS is dropped and logged
        // instead of being queued.
        closeCurrentSegmentIfNeeded(db, now, false, "activity_changed")
        writeSingletonJson(
            db,
            "activity_recognition_segment_state",
            "segment_json",
            startNewSegment(session, observation, providerState, nextSignature, snapshotEmitted, now),
            now,
        )
        return true
    }

    /**
     * Builds a fresh open segment. Its counters start from this single observation's confidence
     * and evidence summary, and both locations come from the last location context, falling back
     * to the observation's own coordinates.
     */
    private fun startNewSegment(
        session: Map<String, Any?>,
        observation: Map<String, Any?>,
        providerState: Map<String, Any?>,
        segmentSignature: String,
        snapshotEmitted: Boolean,
        now: Long,
    ): MutableMap<String, Any?> {
        // Example: with no windowStart but generatedAt 5000, the segment starts at 5000. With
        // neither, it starts at now.
        val startTime = longValue(observation["windowStart"]) ?: longValue(observation["generatedAt"]) ?: now
        val evidenceSummary = mapValue(observation["evidenceSummary"])
        // An empty map when there is no usable location context, so the location lookups below
        // fall back to the observation.
        val locationContext = AttendanceRawRetention.copyLocation(
            mapValue(providerState["lastLocationContext"]),
            observation,
            attendance.rawRetentionClock(),
        ).orEmpty()
        // Retention fields are added only for retained observations, which matches the boundary
        // check in advanceSegmentState.
        val locationRetention =
            if (observation["rawRetentionVersion"] != null) {
                AttendanceRawRetention.earliest(observation, locationContext)
            } else {
                emptyMap()
            }
        // pressureCount is 0 or 1, so avgPressure later averages only over observations that
        // reported pressure.
        return mutableMapOf(
            "segmentId" to "segment_${UUID.randomUUID()}",
            "segmentSignature" to segmentSignature,
            "sessionId" to stringValue(session["sessionId"]),
            "workerId" to stringValue(session["workerId"]),
            "companyId" to stringValue(session["companyId"]),
            "projectId" to stringValue(session["projectId"]),
            "timeEntryId" to stringValue(session["timeEntryId"]),
            "activeTaskId" to (stringValue(observation["activeTaskId"]) ?: stringValue(session["activeTaskId"])),
            "zoneId" to (stringValue(observation["zoneId"]) ?: stringValue(session["zoneId"])),
            "isOnSite" to (observation["isOnSite"] ?: booleanValue(session["isOnSite"])),
            "activityType" to (stringValue(observation["fineActivity"]) ?: stringValue(observation["coarseActivity"]) ?: "unknown"),
            "coarseActivity" to stringValue(observation["coarseActivity"]),
            "classificationSource" to stringValue(observation["classificationSource"]),
            "sensorQuality" to (stringValue(observation["sensorQuality"]) ?: "none"),
            "placement" to (stringValue(observation["placement"]) ?: "unknown"),
            "supportedPlacement" to (booleanValue(observation["supportedPlacement"]) ?: false),
            "declaredPlacement" to (stringValue(observation["declaredPlacement"]) ?: stringValue(observation["placement"]) ?: "unknown"),
            "supportedPlacements" to listValue(observation["supportedPlacements"]),
            "placementSupport" to (stringValue(observation["placementSupport"]) ?: if (booleanValue(observation["supportedPlacement"]) == true) "supported" else "degraded"),
            "powerMode" to (stringValue(observation["powerMode"]) ?: "coarse"),
            "sourceLane" to stringValue(observation["sourceLane"]),
            "decisionMode" to stringValue(observation["decisionMode"]),
            "backgroundState" to stringValue(observation["backgroundState"]),
            "sensorAvailability" to mapValue(observation["sensorAvailability"]),
            "actualSamplingHz" to doubleValue(observation["actualSamplingHz"]),
            "profileId" to stringValue(observation["profileId"]),
            "profileVersion" to stringValue(observation["profileVersion"]),
            "modelVersion" to stringValue(observation["modelVersion"]),
            "startTime" to startTime,
            "endTime" to (longValue(observation["windowEnd"]) ?: longValue(observation["generatedAt"]) ?: now),
            "confidenceSum" to (doubleValue(observation["confidence"]) ?: 0.0),
            "observationCount" to 1L,
            "snapshotCount" to if (snapshotEmitted) 1L else 0L,
            "totalSteps" to (longValue(evidenceSummary["stepsSinceLast"]) ?: 0L),
            "totalDistance" to (doubleValue(evidenceSummary["distanceMeters"]) ?: 0.0),
            "floorsClimbed" to (doubleValue(evidenceSummary["floorsClimbed"]) ?: 0.0),
            "accelMagnitudeSum" to (doubleValue(evidenceSummary["accelMagnitude"]) ?: 0.0),
            "rotationRateSum" to (doubleValue(evidenceSummary["rotationRate"]) ?: 0.0),
            "pressureSum" to (doubleValue(evidenceSummary["pressureHpa"]) ?: 0.0),
            "pressureCount" to if (doubleValue(evidenceSummary["pressureHpa"]) == null) 0L else 1L,
            "startLocation" to (buildLocationObject(locationContext) ?: buildLocationObject(observation)),
            "endLocation" to (buildLocationObject(locationContext) ?: buildLocationObject(observation)),
            "lastLocationTimestamp" to longValue(locationContext["timestamp"]),
            "evidenceSummary" to evidenceSummary,
        ).apply { putAll(locationRetention) }
    }

    /**
     * Adds one observation to the open segment in place. It moves endTime, grows the sums and
     * counts, refreshes endLocation and evidence, and keeps the earliest retention values. The
     * caller persists the map.
     */
    private fun extendSegment(
        segment: MutableMap<String, Any?>,
        observation: Map<String, Any?>,
        providerState: Map<String, Any?>,
        snapshotEmitted: Boolean,
        now: Long,
    ) {
        val evidenceSummary = mapValue(observation["evidenceSummary"])
        // Example: windowEnd 9000 moves endTime to 9000 even if it is earlier than the stored
        // endTime. No maximum is taken.
        segment["endTime"] = longValue(observation["windowEnd"]) ?: longValue(observation["generatedAt"]) ?: now
        segment["confidenceSum"] = (doubleValue(segment["confidenceSum"]) ?: 0.0) + (doubleValue(observation["confidence"]) ?: 0.0)
        segment["observationCount"] = (longValue(segment["observationCount"]) ?: 0L) + 1L
        segment["totalSteps"] = (longValue(segment["totalSteps"]) ?: 0L) + (longValue(evidenceSummary["stepsSinceLast"]) ?: 0L)
        segment["totalDistance"] = (doubleValue(segment["totalDistance"]) ?: 0.0) + (doubleValue(evidenceSummary["distanceMeters"]) ?: 0.0)
        segment["floorsClimbed"] = (doubleValue(segment["floorsClimbed"]) ?: 0.0) + (doubleValue(evidenceSummary["floorsClimbed"]) ?: 0.0)
        segment["accelMagnitudeSum"] = (doubleValue(segment["accelMagnitudeSum"]) ?: 0.0) + (doubleValue(evidenceSummary["accelMagnitude"]) ?: 0.0)
        segment["rotationRateSum"] = (doubleValue(segment["rotationRateSum"]) ?: 0.0) + (doubleValue(evidenceSummary["rotationRate"]) ?: 0.0)
        // Pressure is summed only when present. Example: 4 observations with pressure in 2 of
        // them, summing 2026, give avgPressure 1013, while accel and rotation averages divide by
        // all 4.
        val nextPressure = doubleValue(evidenceSummary["pressureHpa"])
        if (nextPressure != null) {
            segment["pressureSum"] = (doubleValue(segment["pressureSum"]) ?: 0.0) + nextPressure
            segment["pressureCount"] = (longValue(segment["pressureCount"]) ?: 0L) + 1L
        }
        if (snapshotEmitted) {
            segment["snapshotCount"] = (longValue(segment["snapshotCount"]) ?: 0L) + 1L
        }
        // endLocation is updated only when a location is found. Otherwise the previous endLocation
        // stays.
        val locationContext = AttendanceRawRetention.copyLocation(
            mapValue(providerState["lastLocationContext"]),
            observation,
            attendance.rawRetentionClock(),
        ).orEmpty()
        val locationEnd = buildLocationObject(locationContext) ?: buildLocationObject(observation)
        if (locationEnd != null) {
            segment["endLocation"] = locationEnd
        }
        segment["evidenceSummary"] = evidenceSummary
        // A missing or blank zone keeps the segment's zone. isOnSite is replaced whenever the key
        // is present, even with null.
        segment["zoneId"] = stringValue(observation["zoneId"]) ?: segment["zoneId"]
        if (observation.containsKey("isOnSite")) {
            segment["isOnSite"] = observation["isOnSite"]
        }
        // Folds in retention from both the observation and the location context, so the segment
        // keeps the earliest limits it has seen.
        if (segment["rawRetentionVersion"] != null) {
            segment.putAll(AttendanceRawRetention.earliest(segment, observation, locationContext))
        }
    }

    /**
     * Closes the open segment and, unless it is dropped, queues it as a "segment" outbox payload
     * with averages and metadata. Returns that payload, or null when nothing was queued.
     */
    private fun closeCurrentSegmentIfNeeded(
        db: android.database.sqlite.SQLiteDatabase,
        now: Long,
        forceEmit: Boolean,
        closeReason: String,
    ): Map<String, Any?>? {
        val segment = getSegmentStateMutable(db)
        if (segment.isEmpty()) {
            return null
        }
        // State is cleared before the checks. An unreadable segment, or a dropped short one, is
        // discarded rather than left open.
        clearSegmentState(db, now)
        if (!AttendanceRawRetention.readable(segment, attendance.rawRetentionClock())) {
            return null
        }
        val startTime = longValue(segment["startTime"]) ?: now
        val endTime = longValue(segment["endTime"]) ?: now
        val durationMs = max(0L, endTime - startTime)
        // Clamped to at least 1, so the averages below never divide by zero.
        val observationCount = max(1L, longValue(segment["observationCount"]) ?: 1L)
        // Example: start 1000 and end 8000 give 7000 ms. Without forceEmit, that is below 10000,
        // so the segment is logged as dropped and returns null.
        if (!forceEmit && durationMs < MIN_SEGMENT_DURATION_MS) {
            appendDiagnostic(
                db,
                "activity_recognition_segment_dropped_short",
                "Dropped a short activity segment during state transition",
                mapOf(
                    "segmentId" to stringValue(segment["segmentId"]),
                    "durationMs" to durationMs,
                    "observationCount" to observationCount,
                    "closeReason" to closeReason,
                ),
                now,
            )
            return null
        }
        // Example: confidenceSum 240 over 3 observations gives avgConfidence 80.0. sampleCount
        // repeats the clamped observation count.
        val payload = mutableMapOf(
            "segmentId" to stringValue(segment["segmentId"]),
            "sessionId" to stringValue(segment["sessionId"]),
            "workerId" to stringValue(segment["workerId"]),
            "companyId" to stringValue(segment["companyId"]),
            "projectId" to stringValue(segment["projectId"]),
            "timeEntryId" to stringValue(segment["timeEntryId"]),
            "activeTaskId" to stringValue(segment["activeTaskId"]),
            "zoneId" to stringValue(segment["zoneId"]),
            "isOnSite" to booleanValue(segment["isOnSite"]),
            "activityType" to (stringValue(segment["activityType"]) ?: "unknown"),
            "coarseActivity" to stringValue(segment["coarseActivity"]),
            "startTime" to startTime,
            "endTime" to endTime,
            "avgConfidence" to (((doubleValue(segment["confidenceSum"]) ?: 0.0) / observationCount.toDouble())),
            "classificationSource" to stringValue(segment["classificationSource"]),
            "sensorQuality" to stringValue(segment["sensorQuality"]),
            "placement" to stringValue(segment["placement"]),
            "supportedPlacement" to booleanValue(segment["supportedPlacement"]),
            "powerMode" to stringValue(segment["powerMode"]),
            "profileId" to stringValue(segment["profileId"]),
            "profileVersion" to stringValue(segment["profileVersion"]),
            "modelVersion" to stringValue(segment["modelVersion"]),
            "totalSteps" to longValue(segment["totalSteps"]),
            "totalDistance" to doubleValue(segment["totalDistance"]),
            "avgAccelMagnitude" to (((doubleValue(segment["accelMagnitudeSum"]) ?: 0.0) / observationCount.toDouble())),
            "avgRotationRate" to (((doubleValue(segment["rotationRateSum"]) ?: 0.0) / observationCount.toDouble())),
            "avgPressure" to averageNullable(doubleValue(segment["pressureSum"]), longValue(segment["pressureCount"])),
            "floorsClimbed" to doubleValue(segment["floorsClimbed"]),
            "startLocation" to segment["startLocation"],
            "endLocation" to segment["endLocation"],
            "sampleCount" to observationCount,
            "snapshotCount" to (longValue(segment["snapshotCount"]) ?: 0L),
            "recognitionMetadata" to mapOf(
                "sessionId" to stringValue(segment["sessionId"]),
                "activeTaskId" to stringValue(segment["activeTaskId"]),
                "zoneId" to stringValue(segment["zoneId"]),
                "coarseActivity" to stringValue(segment["coarseActivity"]),
                "classificationSource" to stringValue(segment["classificationSource"]),
                "sensorQuality" to stringValue(segment["sensorQuality"]),
                "placement" to stringValue(segment["placement"]),
                "supportedPlacement" to booleanValue(segment["supportedPlacement"]),
                "powerMode" to stringValue(segment["powerMode"]),
                "profileId" to stringValue(segment["profileId"]),
                "profileVersion" to stringValue(segment["profileVersion"]),
                "modelVersion" to stringValue(segment["modelVersion"]),
                "snapshotCount" to (longValue(segment["snapshotCount"]) ?: 0L),
                "evidenceSummary" to mapValue(segment["evidenceSummary"]),
            ),
        )
        // The payload carries the segment's retention envelope, which enqueueOutbox copies into
        // the row's retention columns.
        payload.putAll(AttendanceRawRetention.envelope(segment))
        // Throws when the segment has no company id. The exception propagates and rolls back the
        // caller's whole transaction.
        enqueueOutbox(db, "segment", payload, now)
        appendDiagnostic(
            db,
            "activity_recognition_segment_emitted",
            "Closed activity segment emitted to sync outbox",
            mapOf(
                "segmentId" to stringValue(segment["segmentId"]),
                "durationMs" to durationMs,
                "observationCount" to observationCount,
                "closeReason" to closeReason,
            ),
            now,
        )
        return payload
    }

    /**
     * A snapshot is always emitted when none was recorded or the cadence has elapsed. Inside the
     * cadence window it is emitted only when the snapshot signature changed or the evidence
     * summary sets forceSnapshot.
     */
    private fun shouldEmitDurableSnapshot(
        previousLiveState: Map<String, Any?>,
        candidate: Map<String, Any?>,
        profile: Map<String, Any?>,
    ): Boolean {
        val generatedAt = longValue(candidate["generatedAt"]) ?: System.currentTimeMillis()
        val lastDurableSnapshotAt = longValue(previousLiveState["lastDurableSnapshotAt"])
        // The cadence comes from the passed profile, then the stored config profile, then 15000
        // ms.
        val cadenceMs = longValue(profile["durableSnapshotCadenceMs"])
            ?: longValue(mapValue(getConfigSnapshotMutable()["profile"])["durableSnapshotCadenceMs"])
            ?: DEFAULT_DURABLE_SNAPSHOT_CADENCE_MS
        // Example: last snapshot at 100000, generatedAt 110000, cadence 15000. The 10000 ms gap is
        // within the window, so a snapshot is emitted only on a signature change or forceSnapshot.
        if (lastDurableSnapshotAt != null && generatedAt - lastDurableSnapshotAt < cadenceMs) {
            return snapshotSignature(previousLiveState) != snapshotSignature(candidate) ||
                (booleanValue(mapValue(candidate["evidenceSummary"])["forceSnapshot"]) == true)
        }
        return true
    }

    /**
     * Joins the fields whose change forces an early snapshot. Confidence and time fields are left
     * out, so they never force one.
     */
    private fun snapshotSignature(payload: Map<String, Any?>): String {
        return listOf(
            stringValue(payload["coarseActivity"]),
            stringValue(payload["fineActivity"]),
            stringValue(payload["classificationSource"]),
            stringValue(payload["zoneId"]),
            stringValue(payload["placement"]),
            stringValue(payload["placementSupport"]),
            booleanValue(payload["supportedPlacement"]),
            stringValue(payload["powerMode"]),
            booleanValue(payload["isOnSite"]),
        ).joinToString("|")
    }

    /**
     * Builds the outbox payload for one durable snapshot. It combines session links, the merged
     * observation fields, the last location as an envelope, and a nested recognitionSnapshot that
     * also carries the observation's retention envelope.
     */
    private fun buildSnapshotPayload(
        session: Map<String, Any?>,
        observation: Map<String, Any?>,
        providerState: Map<String, Any?>,
        profile: Map<String, Any?>,
    ): Map<String, Any?> {
        val locationContext = AttendanceRawRetention.copyLocation(
            mapValue(providerState["lastLocationContext"]),
            observation,
            attendance.rawRetentionClock(),
        ).orEmpty()
        // Later sources win. The location context's own top-level keys are merged last, so they
        // override same-named evidence keys.
        val evidenceSummary = mergeEvidenceSummary(
            observation["evidenceSummary"],
            locationContext["evidenceSummary"],
            locationContext,
        )
        return mutableMapOf(
            "snapshotId" to "snapshot_${UUID.randomUUID()}",
            "sessionId" to stringValue(session["sessionId"]),
            "workerId" to stringValue(session["workerId"]),
            "companyId" to stringValue(session["companyId"]),
            "projectId" to stringValue(session["projectId"]),
            "timeEntryId" to stringValue(session["timeEntryId"]),
            "activeTaskId" to (stringValue(observation["activeTaskId"]) ?: stringValue(session["activeTaskId"])),
            "zoneId" to (stringValue(observation["zoneId"]) ?: stringValue(session["zoneId"])),
            "isOnSite" to (observation["isOnSite"] ?: booleanValue(session["isOnSite"])),
            "windowStart" to longValue(observation["windowStart"]),
            "windowEnd" to longValue(observation["windowEnd"]),
            "generatedAt" to longValue(observation["generatedAt"]),
            "coarseActivity" to stringValue(observation["coarseActivity"]),
            "fineActivity" to stringValue(observation["fineActivity"]),
            "top2Labels" to listValue(observation["top2Labels"]),
            "confidence" to doubleValue(observation["confidence"]),
            "classificationSource" to stringValue(observation["classificationSource"]),
            "sensorQuality" to stringValue(observation["sensorQuality"]),
            "placement" to stringValue(observation["placement"]),
            "supportedPlacement" to booleanValue(observation["supportedPlacement"]),
            "declaredPlacement" to (stringValue(observation["declaredPlacement"]) ?: stringValue(observation["placement"])),
            "supportedPlacements" to listValue(observation["supportedPlacements"]),
            "placementSupport" to stringValue(observation["placementSupport"]),
            "powerMode" to stringValue(observation["powerMode"]),
            "sourceLane" to stringValue(observation["sourceLane"]),
            "decisionMode" to stringValue(observation["decisionMode"]),
            "backgroundState" to stringValue(observation["backgroundState"]),
            "sensorAvailability" to mapValue(observation["sensorAvailability"]),
            "actualSamplingHz" to doubleValue(observation["actualSamplingHz"]),
            "profileId" to (stringValue(observation["profileId"]) ?: stringValue(profile["profileId"])),
            "profileVersion" to (stringValue(observation["profileVersion"]) ?: stringValue(profile["profileVersion"])),
            "modelVersion" to stringValue(observation["modelVersion"]),
            "location" to buildLocationEnvelope(locationContext),
            "evidenceSummary" to evidenceSummary,
            "recognitionSnapshot" to (mapOf(
                "sessionId" to stringValue(session["sessionId"]),
                "windowStart" to longValue(observation["windowStart"]),
                "windowEnd" to longValue(observation["windowEnd"]),
                "generatedAt" to longValue(observation["generatedAt"]),
                "coarseActivity" to stringValue(observation["coarseActivity"]),
                "fineActivity" to stringValue(observation["fineActivity"]),
                "top2Labels" to listValue(observation["top2Labels"]),
                "placement" to stringValue(observation["placement"]),
                "supportedPlacement" to booleanValue(observation["supportedPlacement"]),
                "declaredPlacement" to (stringValue(observation["declaredPlacement"]) ?: stringValue(observation["placement"])),
                "supportedPlacements" to listValue(observation["supportedPlacements"]),
                "placementSupport" to stringValue(observation["placementSupport"]),
                "powerMode" to stringValue(observation["powerMode"]),
                "zoneId" to (stringValue(observation["zoneId"]) ?: stringValue(session["zoneId"])),
                "isOnSite" to (observation["isOnSite"] ?: booleanValue(session["isOnSite"])),
                "sourceLane" to stringValue(observation["sourceLane"]),
                "decisionMode" to stringValue(observation["decisionMode"]),
                "backgroundState" to stringValue(observation["backgroundState"]),
                "sensorAvailability" to mapValue(observation["sensorAvailability"]),
                "actualSamplingHz" to doubleValue(observation["actualSamplingHz"]),
                "profileId" to (stringValue(observation["profileId"]) ?: stringValue(profile["profileId"])),
                "profileVersion" to (stringValue(observation["profileVersion"]) ?: stringValue(profile["profileVersion"])),
                "modelVersion" to stringValue(observation["modelVersion"]),
                "sensorQuality" to stringValue(observation["sensorQuality"]),
                "evidenceSummary" to evidenceSummary,
            ) + AttendanceRawRetention.envelope(observation)),
        ).apply {
            // Retention fields are added only for retained observations, using the earliest of the
            // observation's and the location's limits.
            putAll(
                if (observation["rawRetentionVersion"] != null) {
                    AttendanceRawRetention.earliest(observation, locationContext)
                } else {
                    emptyMap()
                },
            )
        }
    }

    /**
     * Merges maps left to right. Null values are skipped, so they never erase an earlier value.
     * Example: {steps:5, floors:null} then {floors:2} give {steps:5, floors:2}.
     */
    private fun mergeEvidenceSummary(vararg sources: Any?): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        for (source in sources) {
            for ((key, value) in mapValue(source)) {
                if (value != null) {
                    result[key] = value
                }
            }
        }
        return result
    }

    /**
     * Needs both "latitude" and "longitude", otherwise returns null. Unlike buildLocationObject,
     * it does not accept lat/lng keys.
     */
    private fun buildLocationEnvelope(locationContext: Map<String, Any?>): Map<String, Any?>? {
        val latitude = doubleValue(locationContext["latitude"]) ?: return null
        val longitude = doubleValue(locationContext["longitude"]) ?: return null
        return mapOf(
            "timestamp" to longValue(locationContext["timestamp"]),
            "lat" to latitude,
            "lng" to longitude,
            "accuracy" to doubleValue(locationContext["accuracy"]),
            "altitude" to doubleValue(locationContext["altitude"]),
            "speed" to doubleValue(locationContext["speed"]),
            "provider" to stringValue(locationContext["provider"]),
            "heading" to doubleValue(locationContext["heading"]),
        ) + AttendanceRawRetention.envelope(locationContext)
    }

    /**
     * Accepts either latitude/longitude or lat/lng, and always outputs lat/lng plus the source's
     * retention envelope. Returns null when either coordinate is missing.
     */
    private fun buildLocationObject(source: Any?): Map<String, Any?>? {
        val value = mapValue(source)
        val latitude = doubleValue(value["latitude"]) ?: doubleValue(value["lat"])
        val longitude = doubleValue(value["longitude"]) ?: doubleValue(value["lng"])
        if (latitude == null || longitude == null) {
            return null
        }
        return mapOf(
            "lat" to latitude,
            "lng" to longitude,
        ) + AttendanceRawRetention.envelope(value)
    }

    /**
     * Fills every field a snapshot or segment needs, taking the input first, then the session, the
     * profile or the last location context. Missing times become now.
     */
    private fun normalizeObservation(
        input: Map<String, Any?>,
        session: Map<String, Any?>,
        profile: Map<String, Any?>,
        providerState: Map<String, Any?>,
        now: Long,
    ): Map<String, Any?> {
        val placement = stringValue(input["placement"]) ?: stringValue(session["placement"]) ?: "unknown"
        // Supported placements come from the input list, then the profile list, then the profile's
        // single supportedPlacement.
        val supportedPlacements = listValue(input["supportedPlacements"]).mapNotNull(::stringValue)
            .ifEmpty { listValue(profile["supportedPlacements"]).mapNotNull(::stringValue) }
            .ifEmpty { listOfNotNull(stringValue(profile["supportedPlacement"])) }
        val supportedPlacement = booleanValue(input["supportedPlacement"]) ?: isSupportedPlacement(placement, profile)
        // Example: an unsupported "other" gives "unsupported", while an unsupported "backpack"
        // gives "degraded".
        val placementSupport = stringValue(input["placementSupport"])
            ?: if (supportedPlacement) "supported" else if (placement == "unknown" || placement == "other") "unsupported" else "degraded"
        val coarseActivity = stringValue(input["coarseActivity"]) ?: "still"
        // Fine activity is dropped for unsupported placements, so only the coarse label drives the
        // segment signature there.
        val fineActivity = if (supportedPlacement) stringValue(input["fineActivity"]) else null
        // Without labels, a single entry is built from the activity and confidence. Example: fine
        // null, coarse "still", no confidence gives [{activity: still, confidence: 0.0}].
        val top2Labels = listValue(input["top2Labels"]).ifEmpty {
            listOf(mapOf("activity" to (fineActivity ?: coarseActivity), "confidence" to (doubleValue(input["confidence"]) ?: 0.0)))
        }
        val locationContext = AttendanceRawRetention.copyLocation(
            mapValue(providerState["lastLocationContext"]),
            input,
            attendance.rawRetentionClock(),
        ).orEmpty()
        val evidenceSummary = mergeEvidenceSummary(input["evidenceSummary"], locationContext["evidenceSummary"])
        return mutableMapOf(
            "windowStart" to (longValue(input["windowStart"]) ?: now),
            "windowEnd" to (longValue(input["windowEnd"]) ?: now),
            "generatedAt" to (longValue(input["generatedAt"]) ?: now),
            "coarseActivity" to coarseActivity,
            "fineActivity" to fineActivity,
            "top2Labels" to top2Labels,
            "confidence" to (doubleValue(input["confidence"]) ?: 0.0),
            "classificationSource" to (stringValue(input["classificationSource"]) ?: "js_sensor_fusion_shadow"),
            "sensorQuality" to (stringValue(input["sensorQuality"]) ?: "none"),
            "placement" to placement,
            "supportedPlacement" to supportedPlacement,
            "declaredPlacement" to (stringValue(input["declaredPlacement"]) ?: placement),
            "supportedPlacements" to supportedPlacements,
            "placementSupport" to placementSupport,
            "powerMode" to (stringValue(input["powerMode"]) ?: if (supportedPlacement) "fine_burst" else "coarse"),
            "activeTaskId" to (stringValue(input["activeTaskId"]) ?: stringValue(session["activeTaskId"])),
            "zoneId" to (stringValue(input["zoneId"]) ?: stringValue(locationContext["zoneId"])),
            "isOnSite" to (input["isOnSite"] ?: booleanValue(locationContext["isOnSite"]) ?: booleanValue(session["isOnSite"])),
            "sourceLane" to stringValue(input["sourceLane"]),
            "decisionMode" to stringValue(input["decisionMode"]),
            "backgroundState" to stringValue(input["backgroundState"]),
            "sensorAvailability" to mapValue(input["sensorAvailability"]),
            "actualSamplingHz" to doubleValue(input["actualSamplingHz"]),
            "profileId" to (stringValue(input["profileId"]) ?: stringValue(profile["profileId"])),
            "profileVersion" to (stringValue(input["profileVersion"]) ?: stringValue(profile["profileVersion"])),
            "modelVersion" to stringValue(input["modelVersion"]),
            "evidenceSummary" to evidenceSummary,
        ).apply {
            putAll(
                if (input["rawRetentionVersion"] != null) {
                    AttendanceRawRetention.earliest(input, locationContext)
                } else {
                    emptyMap()
                },
            )
        }
    }

    /**
     * Inserts one pending outbox row with a fresh id and zero retries, then trims the outbox and
     * the diagnostics log.
     */
    private fun enqueueOutbox(
        db: android.database.sqlite.SQLiteDatabase,
        payloadKind: String,
        payload: Map<String, Any?>,
        now: Long,
    ) {
        // Accepts camelCase or snake_case. With neither, error() throws and the caller's
        // transaction rolls back.
        val companyId = stringValue(payload["companyId"]) ?: stringValue(payload["company_id"])
            ?: error("activity recognition outbox company scope missing")
        db.insertOrThrow(
            "activity_recognition_sync_outbox",
            null,
            ContentValues().apply {
                put("outbox_id", "outbox_${UUID.randomUUID()}")
                put("company_id", companyId)
                put("payload_kind", payloadKind)
                put("payload_json", ActivityRecognitionJson.mapToJson(payload).toString())
                put("state", "pending")
                put("retry_count", 0)
                put("created_at", now)
                put("updated_at", now)
                // Copies the payload's retention envelope into the row, where ackActivitySync and
                // listPendingOutboxRows read it back with AttendanceRawRetention.read.
                AttendanceRawRetention.put(this, AttendanceRawRetention.envelope(payload))
            },
        )
        // Eviction runs after each insert, in the caller's transaction.
        evictOldOutboxIfNeeded(db)
        evictDiagnosticsLogIfNeeded(db)
    }

    /**
     * Trims the outbox toward MAX_OUTBOX_ROWS by deleting only the oldest rows in the completed or
     * acked states. Unresolved rows are kept and reported in a diagnostic.
     */
    private fun evictOldOutboxIfNeeded(db: android.database.sqlite.SQLiteDatabase) {
        val rowCount = readScalarCount(db, "SELECT COUNT(*) FROM activity_recognition_sync_outbox")
        if (rowCount <= MAX_OUTBOX_ROWS) {
            return
        }
        // Example: 5003 rows allow at most 3 of the oldest matching rows to be deleted.
        db.execSQL(
            """
                DELETE FROM activity_recognition_sync_outbox
                WHERE outbox_id IN (
                  SELECT outbox_id FROM activity_recognition_sync_outbox
                  WHERE state IN ('completed', 'acked')
                  ORDER BY created_at ASC
                  LIMIT ?
                );
            """.trimIndent(),
            arrayOf(rowCount - MAX_OUTBOX_ROWS),
        )
        // When not enough resolved rows existed, the outbox stays above its target and a
        // storage-pressure diagnostic records how many rows remain unresolved.
        val remaining = readScalarCount(db, "SELECT COUNT(*) FROM activity_recognition_sync_outbox")
        if (remaining > MAX_OUTBOX_ROWS) {
            appendDiagnostic(
                db,
                "activity_recognition_outbox_storage_pressure",
                "Activity evidence exceeded the compaction target; unresolved rows were retained",
                mapOf(
                    "rowCount" to remaining,
                    "targetRows" to MAX_OUTBOX_ROWS,
                    "unresolvedRowsRetained" to readScalarCount(
                        db,
                        "SELECT COUNT(*) FROM activity_recognition_sync_outbox " +
                            "WHERE state IN ('pending','retrying','failed')",
                    ),
                ),
                System.currentTimeMillis(),
            )
        }
    }

    /**
     * Deletes the oldest diagnostics beyond MAX_DIAGNOSTICS_ROWS. Example: 2005 rows remove the 5
     * oldest. It runs only from enqueueOutbox, so the log can grow past the cap between enqueues.
     */
    private fun evictDiagnosticsLogIfNeeded(db: android.database.sqlite.SQLiteDatabase) {
        val rowCount = readScalarCount(db, "SELECT COUNT(*) FROM activity_recognition_diagnostics_log")
        if (rowCount <= MAX_DIAGNOSTICS_ROWS) {
            return
        }
        db.execSQL(
            """
                DELETE FROM activity_recognition_diagnostics_log
                WHERE diagnostic_id IN (
                  SELECT diagnostic_id FROM activity_recognition_diagnostics_log
                  ORDER BY created_at ASC
                  LIMIT ?
                );
            """.trimIndent(),
            arrayOf(rowCount - MAX_DIAGNOSTICS_ROWS),
        )
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private fun readScalarCount(db: android.database.sqlite.SQLiteDatabase, sql: String): Int {
        return db.rawQuery(sql, null).use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                0
            }
        }
    }

    /**
     * Pages through due outbox rows of one kind, ordered by created_at and then outbox_id. A
     * scoped scan (input present) filters by company and worker and reports skipped rows as
     * scanSkipOnly entries. An unscoped scan silently leaves them out.
     */
    private fun listPendingOutboxRows(
        payloadKind: String,
        limit: Int,
        input: Map<String, Any?>? = null,
    ): List<Map<String, Any?>> {
        val companyId = input?.let { stringValue(it["companyId"]) }
        val workerId = input?.let { stringValue(it["workerId"]) }
        // A scoped scan needs both company and worker ids. Without them it returns an empty list
        // instead of falling back to an unscoped scan.
        if (input != null && (companyId == null || workerId == null)) {
            // Scoped scans require both a company and a worker.
            return emptyList()
        }
        // The after cursor must carry both createdAt and outboxId, otherwise the call throws. This
        // cursor matches the ORDER BY, so paging neither repeats nor skips rows that share a
        // created_at.
        val afterMap = input?.get("after") as? Map<String, Any?>
        val afterCreatedAt = afterMap?.let { longValue(it["createdAt"]) }
        val afterOutboxId = afterMap?.let { stringValue(it["outboxId"]) }
        if (afterMap != null && (afterCreatedAt == null || afterOutboxId == null)) {
            throw IllegalArgumentException("activity_scan_cursor_invalid")
        }
        val scopePredicate = if (input == null) "" else "AND company_id = ?"
        val scopeArgs = if (input == null) listOf() else listOf(companyId!!)
        val cursorPredicate = if (afterMap == null) {
            ""
        } else {
            "AND (created_at > ? OR (created_at = ? AND outbox_id > ?))"
        }
        // Example: after {createdAt:100, outboxId:"outbox_b"} returns rows with created_at above
        // 100, or equal to 100 with an id after "outbox_b".
        val cursorArgs = if (afterMap == null) listOf() else listOf(
            afterCreatedAt.toString(),
            afterCreatedAt.toString(),
            afterOutboxId!!,
        )
        val db = dbHelper.readableDatabase
        val nowMs = System.currentTimeMillis()
        val clock = attendance.rawRetentionClock()
        // Unscoped scans filter retention in SQL through visibleSql. Scoped scans pass every row
        // and rely on the per-row readable check below, so they can report unreadable rows as
        // skips.
        val legacyVisible = if (input != null) AttendanceRawRetention.Sql("1 = 1", emptyList()) else
            AttendanceRawRetention.visibleSql(clock)
        // Pending rows are always due. Retrying rows are due when next_retry_at is NULL or already
        // past.
        return db.rawQuery(
            """
                SELECT *
                FROM activity_recognition_sync_outbox
                WHERE payload_kind = ?
                  AND state IN (?, ?)
                  AND (state = 'pending' OR next_retry_at IS NULL OR next_retry_at <= ?)
                  AND ${legacyVisible.text}
                  $scopePredicate
                  $cursorPredicate
                ORDER BY created_at ASC, outbox_id ASC
                LIMIT ?;
            """.trimIndent(),
            (listOf(payloadKind, ACTIVE_OUTBOX_STATES[0], ACTIVE_OUTBOX_STATES[1], nowMs.toString()) +
                legacyVisible.args + scopeArgs + cursorArgs + limit.toString()).toTypedArray(),
        ).use { cursor ->
            val result = mutableListOf<Map<String, Any?>>()
            while (cursor.moveToNext()) {
                val outboxId = cursor.getString(cursor.getColumnIndexOrThrow("outbox_id"))
                val createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
                // A skip entry carries exactly the createdAt and outboxId the after cursor takes,
                // so a caller can page past rows it may not see.
                val skipMetadata = mapOf(
                    "outboxId" to outboxId,
                    "createdAt" to createdAt,
                    "scanSkipOnly" to true,
                )
                val retention = AttendanceRawRetention.read(cursor)
                if (!AttendanceRawRetention.readable(retention, clock)) {
                    if (input != null) result.add(skipMetadata)
                    continue
                }
                // In an unscoped scan a malformed payload throws out of the scan. In a scoped scan
                // it becomes null and is reported as a skip.
                val payload = if (input == null) {
                    ActivityRecognitionJson.parseJsonMap(
                        cursor.getString(cursor.getColumnIndexOrThrow("payload_json")),
                    )
                } else try {
                    ActivityRecognitionJson.parseJsonMap(
                        cursor.getString(cursor.getColumnIndexOrThrow("payload_json")),
                    )
                } catch (e: JSONException) {
                    null
                }
                // A scoped scan only returns payloads that carry a worker id and whose
                // worker and company fields all match the requested scope.
                val rowScoped = payload != null && (input == null || run {
                    // Example: a payload with workerId "w1" and company_id "c1" matches scope
                    // w1/c1. A payload with no worker key is skipped even if its company matches.
                    val workerKeys = listOf("workerId", "worker_id").filter { payload.containsKey(it) }
                    val companyKeys = listOf("companyId", "company_id").filter { payload.containsKey(it) }
                    workerKeys.isNotEmpty() &&
                        workerKeys.all { key -> (payload[key] as? String)?.trim() == workerId } &&
                        companyKeys.all { key -> (payload[key] as? String)?.trim() == companyId }
                })
                if (!rowScoped || payload == null) {
                    if (input != null) result.add(skipMetadata)
                    continue
                }
                // Snapshot rows expose their snapshotId and segment rows their segmentId, under
                // the matching key.
                val valueKey = if (payloadKind == "snapshot") "snapshotId" else "segmentId"
                val value = if (payloadKind == "snapshot" || payloadKind == "segment")
                    stringValue(payload[valueKey]) else null
                // The row's retention fields are appended to each result map.
                result.add(
                    mapOf(
                        "outboxId" to outboxId,
                        "companyId" to cursor.getString(cursor.getColumnIndexOrThrow("company_id")),
                        valueKey to value,
                        "state" to cursor.getString(cursor.getColumnIndexOrThrow("state")),
                        "retryCount" to cursor.getInt(cursor.getColumnIndexOrThrow("retry_count")),
                        "nextRetryAt" to cursor.getColumnIndexOrThrow("next_retry_at").let { index ->
                            if (cursor.isNull(index)) null else cursor.getLong(index)
                        },
                        "createdAt" to createdAt,
                        "updatedAt" to cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                        "payload" to payload,
                    ) + retention,
                )
            }
            result
        }
    }

    /**
     * Returns the newest diagnostics first, with payloads parsed from JSON. Unlike the outbox
     * queries, the limit is not clamped here.
     */
    private fun listRecentDiagnostics(limit: Int): List<Map<String, Any?>> {
        val db = dbHelper.readableDatabase
        return db.rawQuery(
            """
                SELECT diagnostic_id, code, message, payload_json, created_at
                FROM activity_recognition_diagnostics_log
                ORDER BY created_at DESC
                LIMIT ?;
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { cursor ->
            val result = mutableListOf<Map<String, Any?>>()
            while (cursor.moveToNext()) {
                result.add(
                    mapOf(
                        "diagnosticId" to cursor.getString(0),
                        "code" to cursor.getString(1),
                        "message" to cursor.getString(2),
                        "payload" to ActivityRecognitionJson.parseJsonMap(cursor.getString(3)),
                        "createdAt" to cursor.getLong(4),
                    ),
                )
            }
            result
        }
    }

    /**
     * The readable handle is the default. Callers inside a transaction pass the writable handle so
     * they see its uncommitted writes.
     */
    private fun getConfigSnapshotMutable(
        db: android.database.sqlite.SQLiteDatabase = dbHelper.readableDatabase,
    ): MutableMap<String, Any?> {
        return readSingletonJson(db, "activity_recognition_config_snapshot", "config_json").toMutableMap()
    }

    /**
     * The profile is stored nested in the config snapshot under "profile". Without a config, an
     * empty map is returned and every profile setting falls back to its default.
     */
    private fun getProfileMutable(
        db: android.database.sqlite.SQLiteDatabase = dbHelper.readableDatabase,
    ): MutableMap<String, Any?> {
        return mapValue(getConfigSnapshotMutable(db)["profile"])
    }

    private fun getSessionSnapshotMutable(
        db: android.database.sqlite.SQLiteDatabase = dbHelper.readableDatabase,
    ): MutableMap<String, Any?> {
        return readSingletonJson(db, "activity_recognition_session_snapshot", "session_json").toMutableMap()
    }

    /**
     * Live, segment and provider reads each pass through their scrub function, so callers never
     * see raw fields past retention even before maintenance has rewritten the row.
     */
    private fun getLiveStateMutable(
        db: android.database.sqlite.SQLiteDatabase = dbHelper.readableDatabase,
    ): MutableMap<String, Any?> {
        return scrubLive(
            readSingletonJson(db, "activity_recognition_live_state", "state_json"),
            attendance.rawRetentionClock(),
        ).toMutableMap()
    }

    private fun getSegmentStateMutable(
        db: android.database.sqlite.SQLiteDatabase = dbHelper.readableDatabase,
    ): MutableMap<String, Any?> {
        return scrubSegment(
            readSingletonJson(db, "activity_recognition_segment_state", "segment_json"),
            attendance.rawRetentionClock(),
        ).toMutableMap()
    }

    private fun getProviderStateMutable(
        db: android.database.sqlite.SQLiteDatabase = dbHelper.readableDatabase,
    ): MutableMap<String, Any?> {
        return scrubProvider(
            readSingletonJson(db, "activity_recognition_provider_state", "state_json"),
            attendance.rawRetentionClock(),
        ).toMutableMap()
    }

    /**
     * An unexpired live state is returned as is. An expired one keeps only the listed non-raw keys
     * plus the retirement marker from AttendanceRawRetention.retired.
     */
    private fun scrubLive(
        source: Map<String, Any?>,
        clock: AttendanceRawRetention.Clock,
    ): Map<String, Any?> {
        if (!AttendanceRawRetention.expired(source, clock)) return source
        val keep = setOf(
            "sessionId", "workerId", "companyId", "projectId", "timeEntryId", "activeTaskId",
            "zoneId", "isOnSite", "coarseActivity", "fineActivity", "classificationSource",
            "generatedAt", "windowStart", "windowEnd", "profileId", "profileVersion",
            "modelVersion", "powerMode", "placement", "liveStateCadenceMs", "lastDurableSnapshotAt",
        )
        return source.filterKeys { it in keep } + AttendanceRawRetention.retired(source, clock)
    }

    /**
     * Only the last location context is judged. When it has expired, the location fields are
     * removed and replaced with its retirement record, and the runtime fields stay.
     */
    private fun scrubProvider(
        source: Map<String, Any?>,
        clock: AttendanceRawRetention.Clock,
    ): Map<String, Any?> {
        val location = mapValue(source["lastLocationContext"])
        if (!AttendanceRawRetention.expired(location, clock)) return source
        return source.toMutableMap().apply {
            remove("lastLocationContext")
            remove("lastLocationAt")
            remove("lastLocationProvider")
            put("lastLocationRetention", AttendanceRawRetention.retired(location, clock))
        }
    }

    /**
     * An expired segment keeps only its identity, link, activity and time fields. An unexpired
     * segment can still have either location individually replaced by a retirement record once
     * that location expires.
     */
    private fun scrubSegment(
        source: Map<String, Any?>,
        clock: AttendanceRawRetention.Clock,
    ): Map<String, Any?> {
        if (AttendanceRawRetention.expired(source, clock)) {
            val keep = setOf(
                "segmentId", "segmentSignature", "sessionId", "workerId", "companyId",
                "projectId", "timeEntryId", "activeTaskId", "zoneId", "isOnSite", "activityType",
                "coarseActivity", "classificationSource", "startTime", "endTime", "profileId",
                "profileVersion", "modelVersion", "powerMode", "placement",
            )
            return source.filterKeys { it in keep } + AttendanceRawRetention.retired(source, clock)
        }
        val mutable = source.toMutableMap()
        for (field in listOf("startLocation", "endLocation")) {
            val location = mapValue(source[field])
            if (AttendanceRawRetention.expired(location, clock)) {
                mutable[field] = AttendanceRawRetention.retired(location, clock)
            }
        }
        return mutable
    }

    /**
     * Rewrites the provider, live and segment singleton rows through the same scrub functions used
     * on reads, handing them to AttendanceRawRetentionMaintenance with the activity tables and one
     * shared Budget.
     */
    internal fun retireExpiredRawEvidence(): Map<String, Any?> {
        val clock = attendance.rawRetentionClock()
        val budget = AttendanceRawRetentionMaintenance.Budget()
        return AttendanceRawRetentionMaintenance.run(
            dbHelper.writableDatabase,
            clock,
            AttendanceRawRetentionMaintenance.activityTables,
            budget,
        ) { db, rawBudget ->
            AttendanceRawRetentionMaintenance.singleton(
                db, "activity_recognition_provider_state", "state_json", rawBudget,
            ) { scrubProvider(it, clock) }
            AttendanceRawRetentionMaintenance.singleton(
                db, "activity_recognition_live_state", "state_json", rawBudget,
            ) { scrubLive(it, clock) }
            AttendanceRawRetentionMaintenance.singleton(
                db, "activity_recognition_segment_state", "segment_json", rawBudget,
            ) { scrubSegment(it, clock) }
        }
    }

    /**
     * The cadence comes from the payload, then the stored profile, then 5000 ms. Once stored in
     * the live state, it takes precedence over later profile changes.
     */
    private fun writeLiveState(db: android.database.sqlite.SQLiteDatabase, payload: Map<String, Any?>, now: Long) {
        val cadenceMs = longValue(payload["liveStateCadenceMs"])
            ?: longValue(mapValue(getConfigSnapshotMutable(db)["profile"])["liveStateCadenceMs"])
            ?: DEFAULT_LIVE_STATE_CADENCE_MS
        writeSingletonJson(
            db,
            "activity_recognition_live_state",
            "state_json",
            payload.toMutableMap().apply { put("liveStateCadenceMs", cadenceMs) },
            now,
        )
    }

    /**
     * Merges into the existing provider state. Keys not named in metadata, such as the last
     * location fields, are kept.
     */
    private fun updateProviderState(
        db: android.database.sqlite.SQLiteDatabase,
        runtime: String,
        metadata: Map<String, Any?>,
        now: Long,
    ) {
        val providerState = getProviderStateMutable(db).apply {
            put("providerRuntime", runtime)
            put("lastEventAt", now)
            metadata.forEach { (key, value) -> put(key, value) }
        }
        writeSingletonJson(db, "activity_recognition_provider_state", "state_json", providerState, now)
    }

    /**
     * Stores a NULL segment column, which the segment reads treat as no open segment.
     */
    private fun clearSegmentState(db: android.database.sqlite.SQLiteDatabase, now: Long) {
        writeSingletonJson(db, "activity_recognition_segment_state", "segment_json", null, now)
    }

    /**
     * The code and payload go through AttendancePrivacyPolicy before storage. db.insert returns -1
     * on failure instead of throwing, so a failed diagnostic does not abort the caller's
     * transaction.
     */
    private fun appendDiagnostic(
        db: android.database.sqlite.SQLiteDatabase,
        code: String,
        message: String,
        payload: Map<String, Any?>,
        now: Long,
    ) {
        db.insert(
            "activity_recognition_diagnostics_log",
            null,
            ContentValues().apply {
                put("diagnostic_id", "diag_${UUID.randomUUID()}")
                put("code", AttendancePrivacyPolicy.diagnosticCode(code))
                put("message", AttendancePrivacyPolicy.diagnosticCode(code))
                put("payload_json", ActivityRecognitionJson.mapToJson(
                    AttendancePrivacyPolicy.diagnosticMetadata(payload),
                ).toString())
                put("created_at", now)
            },
        )
    }

    /**
     * Each singleton table holds one row, keyed by snapshot_id 1. CONFLICT_REPLACE overwrites that
     * row whole, and a null payload writes NULL into the JSON column.
     */
    private fun writeSingletonJson(
        db: android.database.sqlite.SQLiteDatabase,
        table: String,
        column: String,
        payload: Map<String, Any?>?,
        now: Long,
    ) {
        db.insertWithOnConflict(
            table,
            null,
            ContentValues().apply {
                put("snapshot_id", 1)
                if (payload == null) putNull(column) else put(column, ActivityRecognitionJson.mapToJson(payload).toString())
                put("updated_at", now)
            },
            android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns an empty map when the row does not exist yet.
     */
    private fun readSingletonJson(
        db: android.database.sqlite.SQLiteDatabase,
        table: String,
        column: String,
    ): Map<String, Any?> {
        return db.rawQuery("SELECT $column FROM $table WHERE snapshot_id = 1 LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) ActivityRecognitionJson.parseJsonMap(cursor.getString(0)) else emptyMap()
        }
    }

    /**
     * A non-empty profile list decides by membership. Otherwise the single supportedPlacement
     * applies, defaulting to "trouser_pocket". Example: a profile with no placement keys accepts
     * "trouser_pocket" and rejects "hand". A missing placement is always unsupported.
     */
    private fun isSupportedPlacement(value: Any?, profile: Map<String, Any?>): Boolean {
        val placement = stringValue(value) ?: return false
        val supportedPlacements = listValue(profile["supportedPlacements"]).mapNotNull(::stringValue)
        if (supportedPlacements.isNotEmpty()) {
            return supportedPlacements.contains(placement)
        }
        return placement == (stringValue(profile["supportedPlacement"]) ?: "trouser_pocket")
    }

    /**
     * Returns null instead of dividing when the total is missing or the count is missing or at
     * most zero.
     */
    private fun averageNullable(total: Double?, count: Long?): Double? {
        if (total == null || count == null || count <= 0L) {
            return null
        }
        return total / count.toDouble()
    }

    /**
     * Delegates to the attendance eligibility check with the session's company, worker and project
     * at the given time.
     */
    private fun privacyAllows(
        session: Map<String, Any?>,
        observedAtMs: Long,
    ): Boolean {
        return attendance.isActiveWorkEvidenceCaptureAllowed(
            stringValue(session["companyId"]),
            stringValue(session["workerId"]),
            stringValue(session["projectId"]),
            observedAtMs,
        )
    }

    private fun privacyAllowsObservation(
        session: Map<String, Any?>,
        input: Map<String, Any?>,
    ): Boolean {
        // The generation time and both window bounds must be ordered and each
        // fall inside an eligible capture period.
        val generatedAt = longValue(input["generatedAt"]) ?: return false
        // A present but unparseable window bound fails the check. An absent bound falls back to
        // generatedAt.
        val windowStart = if (input.containsKey("windowStart")) {
            (longValue(input["windowStart"]) ?: return false)
        } else {
            generatedAt
        }
        val windowEnd = if (input.containsKey("windowEnd")) {
            (longValue(input["windowEnd"]) ?: return false)
        } else {
            generatedAt
        }
        // Example: windowStart 100, windowEnd 200, generatedAt 250 are ordered and are checked at
        // all three times. generatedAt 150 fails, because it comes before windowEnd.
        return windowStart > 0 &&
            windowEnd >= windowStart &&
            generatedAt >= windowEnd &&
            privacyAllows(session, generatedAt) &&
            privacyAllows(session, windowStart) &&
            privacyAllows(session, windowEnd)
    }

    /**
     * Always returns a new mutable map with string keys. A JSONObject is converted through its
     * JSON text, and any other type gives an empty map.
     */
    private fun mapValue(value: Any?): MutableMap<String, Any?> {
        return when (value) {
            null -> mutableMapOf()
            is MutableMap<*, *> -> value.entries.associate { it.key.toString() to it.value }.toMutableMap()
            is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }.toMutableMap()
            is JSONObject -> ActivityRecognitionJson.parseJsonMap(value.toString()).toMutableMap()
            else -> mutableMapOf()
        }
    }

    /**
     * Any non-list value, including arrays, becomes an empty list.
     */
    private fun listValue(value: Any?): List<Any?> {
        return when (value) {
            null -> emptyList()
            is List<*> -> value
            else -> emptyList()
        }
    }

    /**
     * Trims the value and turns a blank result into null. Example: "  " gives null, and the number
     * 42 gives "42".
     */
    private fun stringValue(value: Any?): String? {
        val raw = when (value) {
            null -> null
            is String -> value.trim()
            else -> value.toString().trim()
        }
        return raw?.takeIf { it.isNotEmpty() }
    }

    /**
     * Numbers are truncated before the zero test. Example: 0.5 gives false, and "Yes" gives true.
     * Unknown strings and other types give null.
     */
    private fun booleanValue(value: Any?): Boolean? {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * Floating values are truncated and strings must be whole numbers. Example: 12.9 gives 12,
     * "12" gives 12, and "12.5" gives null.
     */
    private fun longValue(value: Any?): Long? {
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is Float -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Accepts any number or numeric string. Example: "3.5" gives 3.5 and "abc" gives null.
     */
    private fun doubleValue(value: Any?): Double? {
        return when (value) {
            is Double -> value
            is Float -> value.toDouble()
            is Long -> value.toDouble()
            is Int -> value.toDouble()
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Default cadences and caps used by the methods above. ACTIVE_OUTBOX_STATES holds the two
     * states that pending scans bind into their query.
     */
    companion object {
        private const val DEFAULT_DURABLE_SNAPSHOT_CADENCE_MS = 15_000L
        private const val DEFAULT_LIVE_STATE_CADENCE_MS = 5_000L
        private const val MAX_OUTBOX_ROWS = 5000
        private const val MAX_DIAGNOSTICS_ROWS = 2000
        private const val MIN_SEGMENT_DURATION_MS = 10_000L
        private val ACTIVE_OUTBOX_STATES = arrayOf("pending", "retrying")
    }
}
