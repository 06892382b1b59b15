/*
 * Keeps attendance state in SQLite tables reached through one database helper, and decides
 * check-ins and check-outs from location bursts. storeConfigAndSites writes the config snapshot
 * row and the site cache. The other methods re-read that snapshot from the table on each call
 * instead of holding it in memory. recordBurstLocation logs each fix and opens or cancels one
 * pending ENTER or EXIT row whose decided_at column is its deadline. evaluateDecisionDeadline
 * later turns that row into a projection, evidence, event and outbox write in one transaction.
 * Writes that change the sensing permission end by publishing it, and the companion holds the one
 * supervisor tick shared by every instance.
 */
package ro.talvarel.attendancecore

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Attendance state in the attendance database: the config snapshot and site cache from
 * JavaScript, the session projection, proofs, the sync outbox, the health snapshot and the
 * diagnostics log. Building one is cheap and opens nothing, so callers may build one per call and
 * before the user unlocks.
 */
class AttendanceCoreRepository(context: Context) {
    /**
     * The application context, not the caller's, is what gets handed to the provider controller
     * and to the supervisor tick, so an activity passed in is not kept alive by them.
     */
    private val appContext = context.applicationContext
    /**
     * Each method asks the helper for readableDatabase or writableDatabase at call time; no
     * database handle is stored on the instance.
     */
    private val dbHelper = AttendanceCoreDatabaseHelper.getInstance(appContext)

    /**
     * One cached site whose outer wake circle contains a fix, built by siteMatches. distanceMeters
     * is the haversine distance to the circle centre. assignedPriority and candidateRole come from
     * the raw site JSON and are what rankLocationMatches sorts on.
     */
    internal data class LocationMatch(
        val siteId: String,
        val distanceMeters: Double,
        val assignedPriority: Int?,
        val candidateRole: String?,
        val siteName: String? = null,
    )

    /**
     * A cached site whose circle JSON had all three of latitude, longitude and radiusMeters as
     * numbers; rows missing any of them never become a candidate.
     */
    internal data class OuterWakeCircleCandidate(
        val siteId: String,
        val siteName: String?,
        val latitude: Double,
        val longitude: Double,
        val radiusMeters: Double,
    )

    /**
     * score is 1.0 or 0.0 only. distanceFromLastKnownMeters is null when no last known fix was
     * given, and updatedAt is 0 when the row's column is null.
     */
    internal data class RankedOuterWakeCircleCandidate(
        val candidate: OuterWakeCircleCandidate,
        val score: Double,
        val assignedPriority: Int?,
        val distanceFromLastKnownMeters: Double?,
        val updatedAt: Long,
    )

    /**
     * Replaces the config snapshot and the site cache in one transaction. Continuation rows the
     * device wrote are kept when the new config carries none. Sites without an id are skipped.
     */
    fun storeConfigAndSites(
        config: Map<String, Any?>,
        siteSnapshot: List<Map<String, Any?>>,
    ): Map<String, Any?> {
        // One timestamp is shared by the config row, every site row and the diagnostic, so they
        // all carry the same updated_at.
        val now = System.currentTimeMillis()
        val db = dbHelper.writableDatabase
        var siteCount = 0
        db.beginTransaction()
        try {
            // A copy of the caller's map, so carrying over the old continuations never changes the
            // caller's map.
            val stored = config.toMutableMap()
            // Only a missing key triggers the carry-over. A config that holds the key with null
            // keeps that null and so clears the stored rows. The old snapshot is read here, before
            // writeConfig replaces it in the same transaction.
            if (!stored.containsKey("privacyContinuations")) {
                getConfigSnapshotMutable(db)["privacyContinuations"]?.let { stored["privacyContinuations"] = it }
            }
            writeConfig(db, stored, now)
            // Every cached site is removed first, so a site absent from the new snapshot is gone
            // after the commit, not left stale.
            db.delete("attendance_site_cache", null, null)
            siteSnapshot.forEach { site ->
                val siteId = stringValue(site["siteId"] ?: site["id"])?.takeIf { it.isNotBlank() } ?: return@forEach
                // CONFLICT_REPLACE lets a later entry with the same id overwrite an earlier one.
                // siteCount still counts both inserts, so two entries sharing an id give a count
                // of 2 with one row stored.
                db.insertWithOnConflict(
                    "attendance_site_cache",
                    null,
                    ContentValues().apply {
                        put("site_id", siteId)
                        put("site_name", stringValue(site["siteName"] ?: site["name"]))
                        // jsonText stores "{}" when the value is neither a map nor a list. A site
                        // without a circle then has no latitude, and siteMatches and insideSite
                        // treat it as having no usable circle.
                        put("outer_wake_circle_json", jsonText(site["outerWakeCircle"]))
                        put("near_site_zone_json", jsonText(site["nearSiteZone"]))
                        put("final_geometry_json", jsonText(site["finalGeometry"]))
                        put("raw_site_json", jsonText(site))
                        put("updated_at", now)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                siteCount++
            }
            // The diagnostic is written inside the same transaction, so it rolls back together
            // with the config if a later step throws.
            appendDiagnostic(
                db,
                "attendance_config_stored",
                "Attendance config and site cache stored",
                mapOf("siteCount" to siteCount),
                now,
            )
            // Until this runs, endTransaction in the finally block rolls everything back,
            // including the delete of the old site cache.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Publishing and the arming refresh run only after the commit, so listeners and the
        // controller read the new config, not the old one.
        publishPrivacy()
        AttendanceProviderController.requestRefreshArming(appContext, "config_updated")
        // Both armingEligibilityState and isSensingAllowed read the snapshot that was just
        // committed, so the answer reflects the stored config.
        return mapOf(
            "stored" to true,
            "siteCount" to siteCount,
            "armingEligibilityState" to armingEligibilityState,
            "sensingAllowed" to isSensingAllowed(),
        )
    }

    /**
     * "active_session" when the projection holds a session of the configured company, "shadow"
     * inside a privacy interval, "cold_armed" when a later boundary is due, else "ineligible".
     * Without cached sites only an active session arms.
     */
    val armingEligibilityState: String?
        get() {
            // Nothing is cached; each read of the property queries the snapshot and the projection
            // again.
            val db = dbHelper.readableDatabase
            return armingState(db, getConfigSnapshotMutable(db), getPrivacyClockNow())
        }

    /**
     * The order of the branches decides the state. An active session wins even with no cached
     * sites. With no sites and no session the result is "no_sites". An interval open now outranks
     * a later boundary.
     */
    private fun armingState(db: SQLiteDatabase, config: Map<String, Any?>, now: Long): String = when {
        activeSession(db, config).isNotEmpty() -> "active_session"
        count(db, "SELECT COUNT(*) FROM attendance_site_cache") == 0L -> "no_sites"
        AttendancePrivacyPolicy.interval(config, now) != null -> "shadow"
        AttendancePrivacyPolicy.nextBoundary(config, now) != null -> "cold_armed"
        else -> "ineligible"
    }

    /**
     * Any failure, including a database that cannot be opened, is swallowed by runCatching, and
     * the record is then lost without notice.
     */
    fun recordDiagnostic(type: String, message: String, metadata: Map<String, Any?> = emptyMap()) {
        // Diagnostics never throw: callers run on the main looper and inside bridge calls.
        runCatching {
            appendDiagnostic(dbHelper.writableDatabase, type, message, metadata, System.currentTimeMillis())
        }
    }

    /**
     * The same record under the names (eventName, payload) that some callers use; the extra
     * parameter gives it its own JVM signature.
     */
    fun recordDiagnostic(
        eventName: String,
        message: String,
        payload: Map<String, Any?>,
        now: Long = System.currentTimeMillis(),
    ) {
        runCatching { appendDiagnostic(dbHelper.writableDatabase, eventName, message, payload, now) }
    }

    /**
     * Never throws, so a failed record cannot turn a started service into a failed start.
     */
    fun recordForegroundServiceStartResult(source: String, error: Throwable?) {
        // errorClass is the simple class name of the error, such as SecurityException, and null
        // when the start succeeded, matching success true.
        recordDiagnostic(
            if (error == null) "attendance_foreground_service_started" else "attendance_foreground_service_start_failed",
            "Attendance location service start result",
            mapOf("source" to source, "success" to (error == null), "errorClass" to error?.javaClass?.simpleName),
        )
    }

    /**
     * Throws when the database cannot be opened before unlock; the caller's marker is then the
     * fallback.
     */
    fun recordDirectBootRecoveryPending(action: String?, deviceUnlocked: Boolean) {
        // Unlike recordDiagnostic this is not wrapped in runCatching, so an open or insert failure
        // reaches the caller.
        appendDiagnostic(
            dbHelper.writableDatabase,
            "attendance_direct_boot_recovery_pending",
            "Direct boot recovery pending",
            mapOf(
                // The intent action's last part, e.g. locked_boot_completed, passes the code filter.
                "action" to action?.substringAfterLast('.')?.lowercase(Locale.ROOT),
                "status" to if (deviceUnlocked) "unlocked" else "locked",
            ),
            System.currentTimeMillis(),
        )
    }

    /**
     * The health snapshot keeps no raw location, so only the attendance tables are retired.
     */
    internal fun retireExpiredRawEvidence(): Map<String, Any?> =
        AttendanceRawRetentionMaintenance.run(
            dbHelper.writableDatabase,
            rawRetentionClock(),
            AttendanceRawRetentionMaintenance.attendanceTables,
            AttendanceRawRetentionMaintenance.Budget(),
        ) { _, _ -> }

    /**
     * Eligible when consent, a matching policy and an active episode exist, no restore hold is
     * set, and a continuation rule whose base interval is still published is open now, not yet
     * confirmed and not stopped.
     */
    fun getAttendanceContinuationState(): Map<String, Any?> {
        val db = dbHelper.readableDatabase
        // Only the state map is returned; the matching rule in the pair's second half is dropped
        // here.
        return continuationState(db, getConfigSnapshotMutable(db), getPrivacyClockNow()).first
    }

    /**
     * Returns the state map together with the rule that made it eligible. The rule is non-null
     * only when eligible is true, and confirmAttendanceContinuation relies on that to build its
     * row.
     */
    private fun continuationState(
        db: SQLiteDatabase,
        config: Map<String, Any?>,
        now: Long,
    ): Pair<Map<String, Any?>, AttendancePrivacyPolicy.Rule?> {
        val episodeId = text(config["privacyContinuationActiveEpisode"])
        val base = mapOf(
            "companyId" to text(config["companyId"]),
            "workerId" to workerId(config),
            "episodeId" to episodeId,
            "evaluatedAt" to now,
        )
        val policy = AttendancePrivacyPolicy.policy(config)
        // The first failing check gives the reason. consentEnabled is used when present, and
        // trackingConsent only when it is absent or null. The value must be the Boolean true, so
        // the text "true" counts as no consent.
        val reason = when {
            (config["consentEnabled"] ?: config["trackingConsent"]) != true -> "consent_required"
            policy == null -> "privacy_policy_unavailable"
            episodeId == null -> "no_active_episode"
            AttendanceRecoveryRestoreHold.isHeld(db) -> AttendanceRecoveryRestoreHold.REASON
            else -> null
        }
        // The extra policy == null test lets the compiler treat policy as non-null below; when
        // reason is null, policy is already known to be non-null.
        if (reason != null || policy == null) return base + mapOf("eligible" to false, "reason" to reason) to null
        val stop = config["privacyDutyStop"]
        // The first rule in the policy's list order that passes every test is chosen; later
        // matching rules are never seen.
        val rule = policy.continuationRules.firstOrNull { r ->
            val stopMap = stop as? Map<*, *>
            // A malformed stop, or one of this worker naming no duty or this duty, blocks the rule.
            val stopped = stop != null && (stopMap == null ||
                stopMap["companyId"] == policy.companyId && stopMap["workerId"] == policy.workerId &&
                (stopMap["dutyId"] == null || stopMap["dutyId"] == r.dutyId))
            // The rule's base interval must still be published with the same id, project, duty and
            // end. If the published end has moved, the rule no longer matches. The window is
            // half-open: with earliest 10:00 and max end 12:00, a confirmation at 12:00 exactly is
            // refused.
            policy.intervals.any {
                it.id == r.baseIntervalId && it.projectId == r.projectId &&
                    it.dutyId == r.dutyId && it.end == r.baseEndTsUtc
            } && now >= r.earliestConfirmationTsUtc && now < r.maxEndTsUtc &&
                AttendancePrivacyPolicy.activeConfirmation(config, r.projectId) == null && !stopped
        } ?: return base + mapOf("eligible" to false, "reason" to "no_continuation_window") to null
        return base + mapOf(
            "eligible" to true,
            "reason" to null,
            "rule" to rule.asMap(),
            "projectId" to rule.projectId,
            "dutyId" to rule.dutyId,
            "deadlineAt" to rule.maxEndTsUtc,
        ) to rule
    }

    /**
     * Appends a confirmation row to the config and an integrity-chained outbox row in one
     * transaction. Refusals return accepted false with a reason; the same operation id confirmed
     * again in the same episode is answered from the stored row.
     */
    fun confirmAttendanceContinuation(input: Map<String, Any?>, location: Location): Map<String, Any?> {
        // The same clock reading is used for the eligibility window, the fix age check and
        // confirmedAt, so they agree within one call.
        val now = getPrivacyClockNow()
        val db = dbHelper.writableDatabase
        db.beginTransaction()
        // An early return inside the try still runs endTransaction without
        // setTransactionSuccessful, so refusals and replays commit nothing and skip
        // publishPrivacy.
        val result = try {
            val config = getConfigSnapshotMutable(db)
            val requestedOperation = text(input["operationId"])
            // A replay needs a caller-given operation id and a row of the current episode. It is
            // answered before any eligibility or location check, so it still succeeds after the
            // window has closed. Without an operation id no call is ever a replay.
            AttendancePrivacyPolicy.confirmationRows(config).lastOrNull {
                requestedOperation != null && it["operationId"] == requestedOperation &&
                    it["episodeId"] == text(config["privacyContinuationActiveEpisode"])
            }?.let { row ->
                return mapOf("accepted" to true, "replayed" to true, "operationId" to requestedOperation,
                    "confirmedAt" to row["confirmedAt"], "projectId" to row["projectId"], "dutyId" to row["dutyId"])
            }
            val (state, rule) = continuationState(db, config, now)
            // Only the first failing check is reported. A fix that is both 150 seconds old and 200
            // m inaccurate is refused as location_stale.
            val refusal = when {
                rule == null -> state["reason"] as? String ?: "not_eligible"
                // The input ids are compared by equality with the stored ones, so an input without
                // companyId is refused as scope_changed whenever the config has one.
                input["companyId"] != state["companyId"] || input["workerId"] != state["workerId"] -> "scope_changed"
                // An absent episodeId in the input skips this check; only a different, non-null
                // one refuses.
                input["episodeId"] != null && input["episodeId"] != state["episodeId"] -> "episode_changed"
                location.isFromMockProviderCompat() -> "location_mocked"
                // The age is measured against the privacy clock. With now at 10:02:01 and a fix
                // time of 10:00:00 the age is 121000 ms, which is over 120000, so the fix is
                // stale. A time of 0 or less is always stale.
                location.time <= 0L || now - location.time > MAX_CONFIRMATION_FIX_AGE_MS -> "location_stale"
                // A fix without accuracy, or with accuracy above 100 m, is refused. Exactly 100 m
                // passes.
                !location.hasAccuracy() || location.accuracy > MAX_CONFIRMATION_ACCURACY_METERS -> "location_inaccurate"
                // insideSite answers true for an uncached site or one without a circle, so this
                // check refuses only when a usable circle exists and the fix misses it.
                !insideSite(db, rule.projectId, location) -> "location_outside_site"
                else -> null
            }
            if (refusal != null || rule == null) return mapOf("accepted" to false, "reason" to refusal)
            // When the caller gave no id a random one is used, and that confirmation can never be
            // replayed by a later call.
            val operationId = requestedOperation ?: UUID.randomUUID().toString()
            // Written both into the config row and the outbox payload, so the outbox entry and the
            // replay lookup share one key per operation.
            val idempotencyKey = "duty-continuation:$operationId"
            val companyId = state["companyId"] as String
            val workerId = state["workerId"] as String
            // The confirmation row is the rule's own fields plus who, when and which operation.
            // Fields added here override rule fields with the same name.
            val row = rule.asMap() + mapOf(
                "confirmedAt" to now,
                "operationId" to operationId,
                "idempotencyKey" to idempotencyKey,
                "companyId" to companyId,
                "workerId" to workerId,
                "episodeId" to state["episodeId"],
                "endedAt" to null,
            )
            // Only the first 128 rows are read, so the oldest are dropped to keep the new one.
            config["privacyContinuations"] =
                ((config["privacyContinuations"] as? List<*>).orEmpty() + listOf(row)).takeLast(128)
            // The whole snapshot row is replaced, carrying the appended confirmation along with
            // the rest of the config that was read.
            writeConfig(db, config, now)
            // isMocked can be a constant false because mocked fixes were refused above.
            enqueueOutboxTx(db, companyId, workerId, operationId, idempotencyKey, mapOf(
                "kind" to "duty_continuation",
                "companyId" to companyId,
                "workerId" to workerId,
                "projectId" to rule.projectId,
                "operationId" to operationId,
                "idempotencyKey" to idempotencyKey,
                "correlationId" to rule.ruleReceiptId,
                "recordedAt" to now,
                "accuracy" to location.accuracy.toDouble(),
                "provider" to location.provider,
                "isMocked" to false,
            ), now)
            appendDiagnostic(db, "attendance_duty_continuation_confirmed", "Duty continuation confirmed",
                mapOf("operationId" to operationId, "projectId" to rule.projectId, "accepted" to true), now)
            // Marks the config, outbox and diagnostic writes for commit; the map that follows
            // becomes result once the finally block has ended the transaction.
            db.setTransactionSuccessful()
            mapOf(
                "accepted" to true,
                "operationId" to operationId,
                "confirmedAt" to now,
                "projectId" to rule.projectId,
                "dutyId" to rule.dutyId,
                "deadlineAt" to rule.maxEndTsUtc,
            )
        } finally {
            db.endTransaction()
        }
        // Reached only on the accepted path, after the commit, because refusals and replays
        // returned from inside the try.
        publishPrivacy()
        return result
    }

    /**
     * True when the site is not cached or has no usable circle; otherwise the fix, widened by its
     * accuracy, must reach the site's outer wake circle.
     */
    private fun insideSite(db: SQLiteDatabase, siteId: String, location: Location): Boolean {
        // The site id is the rule's projectId, so continuation confirmation assumes projects and
        // cached sites share ids. A missing row gives an empty map.
        val circle = db.rawQuery(
            "SELECT outer_wake_circle_json FROM attendance_site_cache WHERE site_id = ? LIMIT 1",
            arrayOf(siteId),
        ).use { if (it.moveToFirst()) parseMap(it.getString(0)) else emptyMap() }
        // Any of the three numbers missing makes the check pass, so a site without geometry never
        // blocks a confirmation.
        val latitude = doubleValue(circle["latitude"]) ?: return true
        val longitude = doubleValue(circle["longitude"]) ?: return true
        val radius = doubleValue(circle["radiusMeters"]) ?: return true
        // The fix's accuracy widens the circle. At 130 m from the centre, with radius 100 m and
        // accuracy 40 m, 130 <= 140, so the fix counts as inside.
        return FixConfidenceClassifier.haversineMeters(location.latitude, location.longitude, latitude, longitude) <=
            radius + location.accuracy
    }

    /**
     * Sensing needs a privacy interval open now and no restore hold; the projection and the site
     * cache play no part.
     */
    fun isSensingAllowed(): Boolean {
        val db = dbHelper.readableDatabase
        return AttendancePrivacyPolicy.interval(getConfigSnapshotMutable(db), getPrivacyClockNow()) != null &&
            !AttendanceRecoveryRestoreHold.isHeld(db)
    }

    /**
     * A hash of what the sensing permission rests on, without the time, so it changes only when
     * the owner, policy revision, interval, duty stop or active confirmation changes.
     */
    fun sensingGenerationKey(): String = generationKey(getConfigSnapshotMutable(), getPrivacyClockNow())

    /**
     * Outside an interval the key is the constant "none". Inside, canonicalJson sorts the keys
     * before hashing, so the same inputs give the same hash on every call and the time of the call
     * is not part of it.
     */
    private fun generationKey(config: Map<String, Any?>, now: Long): String {
        val interval = AttendancePrivacyPolicy.interval(config, now) ?: return "none"
        return "sha256:" + sha256Hex(canonicalJson(mapOf(
            "companyId" to text(config["companyId"]),
            "workerId" to workerId(config),
            "revision" to AttendancePrivacyPolicy.policy(config)?.revision,
            "interval" to listOf(interval.id, interval.projectId, interval.start, interval.end, interval.dutyId),
            "dutyStop" to config["privacyDutyStop"],
            "confirmation" to AttendancePrivacyPolicy.activeConfirmation(config)?.get("operationId"),
        )))
    }

    /**
     * Stores one fix of the active session. Returns false, writing nothing, without a session of
     * the configured worker, outside an interval for its project, under a restore hold, or once
     * the privacy generation has moved on.
     */
    fun recordLocationProofSample(location: Location, motionState: String?, privacyGeneration: String): Boolean {
        // created_at uses the wall clock directly, while the generation check below uses
        // getPrivacyClockNow; both read the same system clock.
        val db = dbHelper.writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            val config = getConfigSnapshotMutable(db)
            // Each early return below leaves through the finally block without
            // setTransactionSuccessful, so nothing is written for a refused fix.
            val companyId = text(config["companyId"]) ?: return false
            val workerId = workerId(config) ?: return false
            val session = activeSession(db, config)
            val projectId = text(session["projectId"]) ?: return false
            // The interval is checked at the fix's own time, not at now. A fix taken just before
            // an interval ended is still accepted when stored a little later.
            if (!isActiveWorkEvidenceCaptureAllowed(companyId, workerId, projectId, location.time) ||
                AttendanceRecoveryRestoreHold.isHeld(db) ||
                generationKey(config, getPrivacyClockNow()) != privacyGeneration
            ) return false
            val mocked = location.isFromMockProviderCompat()
            val values = ContentValues().apply {
                put("sample_id", "proof_${UUID.randomUUID()}")
                put("company_id", companyId)
                put("worker_id", workerId)
                put("project_id", projectId)
                put("local_entry_id", stringValue(session["localEntryId"] ?: session["entryId"]))
                put("server_entry_id", stringValue(session["serverEntryId"]))
                put("session_id", stringValue(session["sessionId"]))
                put("recorded_at", location.time)
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                // Optional readings are written only when the fix reports them, so their columns
                // stay NULL otherwise.
                if (location.hasAccuracy()) put("accuracy", location.accuracy.toDouble())
                if (location.hasAltitude()) put("altitude", location.altitude)
                if (location.hasSpeed()) put("speed", location.speed.toDouble())
                if (location.hasBearing()) put("heading", location.bearing.toDouble())
                put("provider", location.provider)
                put("is_mocked", if (mocked) 1 else 0)
                put("mock_state", if (mocked) "mocked" else "genuine")
                put("motion_state", motionState)
                put("created_at", now)
            }
            // Elapsed realtime is turned from nanoseconds into milliseconds when positive. For
            // example 5_000_000_000 ns becomes 5000 ms, and 0 or less gives null.
            AttendanceRawRetention.put(
                values,
                AttendanceRawRetention.capture(
                    rawRetentionClock(),
                    location.elapsedRealtimeNanos.takeIf { it > 0L }?.let { it / 1_000_000L },
                ),
            )
            // The unique (company, worker, recorded_at) index makes a repeated fix a no-op.
            val inserted = db.insertWithOnConflict(
                "attendance_location_proof_outbox", null, values, SQLiteDatabase.CONFLICT_IGNORE,
            ) != -1L
            // A duplicate fix still commits, with nothing written, and the method returns false.
            db.setTransactionSuccessful()
            return inserted
        } finally {
            db.endTransaction()
        }
    }

    /** The worker-context epoch of the config; a burst from an older epoch is stale. */
    internal fun workerContextEpoch(): Long = longValue(getConfigSnapshotMutable()["workerContextEpoch"]) ?: 0L

    /** A decision step that a burst fix or a deadline led to, for the controller to act on. */
    internal data class DecisionStep(val kind: String, val siteId: String, val siteName: String?, val deadlineAt: Long? = null)

    /**
     * Records one fix of a location burst as an uncommitted PROVIDER_LOCATION_SNAPSHOT event, then
     * matches it against the cached sites: inside a site with no session opens a pending enter,
     * outside the session's site opens a pending exit, and a fix that undoes a pending step cancels
     * it. Returns the step, which ends the burst, or null.
     */
    internal fun recordBurstLocation(
        location: Location,
        triggerReason: String,
        selectedSiteHint: String?,
        candidateSiteIds: List<String>,
        motionState: String?,
        wakeOperationId: String?,
    ): DecisionStep? {
        /**
         * There is no transaction around this method, so the snapshot event stays logged even if
         * matching or opening a pending step fails afterwards.
         */
        val db = dbHelper.writableDatabase
        val config = getConfigSnapshotMutable(db)
        /**
         * Without a configured company nothing is logged and no step is taken.
         */
        val companyId = text(config["companyId"]) ?: return null
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("event_id", "event_${UUID.randomUUID()}")
            put("company_id", companyId)
            put("operation_id", wakeOperationId)
            put("event_type", "PROVIDER_LOCATION_SNAPSHOT")
            put("selected_site", selectedSiteHint)
            // The payload keeps the fields evaluateDecisionDeadline later rebuilds a fix from:
            // coordinates, accuracy, provider, recordedAt, elapsedMs, isMocked and motionState.
            put("payload_json", ActivityRecognitionJson.mapToJson(mapOf(
                "triggerReason" to triggerReason,
                "candidateSiteIds" to candidateSiteIds,
                "motionState" to motionState,
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "accuracy" to if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                "provider" to location.provider,
                "recordedAt" to location.time,
                "elapsedMs" to location.elapsedRealtimeNanos / 1_000_000L,
                "isMocked" to location.isFromMockProviderCompat(),
            )).toString())
            put("started_at", location.time)
            put("created_at", now)
        }
        AttendanceRawRetention.put(
            values,
            AttendanceRawRetention.capture(rawRetentionClock(), location.elapsedRealtimeNanos.takeIf { it > 0L }?.let { it / 1_000_000L }),
        )
        /**
         * insert, not insertOrThrow, so a failed insert returns -1 and matching still goes ahead.
         */
        db.insert("attendance_event_log", null, values)
        /**
         * The fix is logged before this check, so snapshots are kept even while sensing is not
         * allowed, yet no step is opened or cancelled then.
         */
        if (!isSensingAllowed()) return null
        val session = activeSession(db, config)
        val pending = pendingDecision(db, companyId)
        /**
         * Preferred ids are the hint first, then the caller's candidates. Only the single best
         * match is used below.
         */
        val best = rankLocationMatches(siteMatches(db, location), listOfNotNull(selectedSiteHint) + candidateSiteIds, config, session, now)
            .firstOrNull()
        val sessionSite = text(session["projectId"])
        /**
         * The branches are tried in order. With no session and a fix inside site A and nothing
         * pending, an ENTER_PENDING for A opens with enterDwellMs, or 120000 ms when unset. With a
         * session at B and a fix matching only A, an EXIT_PENDING for B opens. A pending step
         * whose fix still agrees with it falls to else and keeps waiting.
         */
        return when {
            session.isEmpty() && best != null && pending == null ->
                openPending(db, companyId, "ENTER_PENDING", best.siteId, best.siteName, longValue(config["enterDwellMs"]) ?: DECISION_DWELL_MS, now)
            session.isEmpty() && best == null && pending?.kind == "ENTER_PENDING" ->
                cancelPending(db, pending, "enter_cancelled")
            // best being null also differs from the session site, so a fix outside every cached
            // site starts an exit.
            sessionSite != null && best?.siteId != sessionSite && pending == null ->
                openPending(db, companyId, "EXIT_PENDING", sessionSite, text(session["siteName"]), longValue(config["exitDwellMs"]) ?: DECISION_DWELL_MS, now)
            sessionSite != null && best?.siteId == sessionSite && pending?.kind == "EXIT_PENDING" ->
                cancelPending(db, pending, "exit_cancelled")
            else -> null
        }
    }

    /**
     * At a pending step's deadline: the latest fix still inside commits the check-in, still
     * outside commits the check-out; otherwise the step is dropped. Nothing is committed while
     * sensing is not allowed or the restore hold is held. Returns the step taken, "not_due" with
     * the deadline when it has not come, or null when nothing is pending.
     */
    internal fun evaluateDecisionDeadline(): DecisionStep? {
        val db = dbHelper.writableDatabase
        val config = getConfigSnapshotMutable(db)
        val companyId = text(config["companyId"]) ?: return null
        val workerId = workerId(config) ?: return null
        // Only the newest uncommitted ENTER or EXIT row of the company is looked at; see
        // pendingDecision.
        val pending = pendingDecision(db, companyId) ?: return null
        val now = System.currentTimeMillis()
        // The non-null assertion relies on pendingDecision filling deadlineAt from the decided_at
        // column. Before the deadline the step is returned unchanged with its deadline, so the
        // caller can reschedule.
        if (now < pending.deadlineAt!!) return pending.step("not_due")
        // Blocking cancels the pending row instead of keeping it. A later enter or exit must dwell
        // again from a new fix.
        if (!isSensingAllowed() || AttendanceRecoveryRestoreHold.isHeld(db)) return cancelPending(db, pending, "commit_blocked")
        // The two newest snapshots of the company are read, the newest to decide and the one
        // before to test for an implausible jump. They are not limited to fixes taken since the
        // step opened.
        val fixes = db.rawQuery(
            "SELECT payload_json FROM attendance_event_log WHERE company_id = ? AND event_type = 'PROVIDER_LOCATION_SNAPSHOT' ORDER BY created_at DESC, rowid DESC LIMIT 2",
            arrayOf(companyId),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(parseMap(cursor.getString(0))) } }
        val fix = fixes.firstOrNull() ?: return cancelPending(db, pending, "no_fix")
        // The fix is rebuilt from stored JSON. Missing coordinates become 0.0 and missing provider
        // becomes "fused".
        val location = Location(text(fix["provider"]) ?: "fused").apply {
            latitude = doubleValue(fix["latitude"]) ?: 0.0
            longitude = doubleValue(fix["longitude"]) ?: 0.0
            doubleValue(fix["accuracy"])?.let { accuracy = it.toFloat() }
        }
        val matches = siteMatches(db, location)
        val inside = matches.any { it.siteId == pending.siteId }
        // An enter commits only if the fix is still inside the site and an exit only if it is
        // outside. For example, an EXIT_PENDING whose newest fix matches the site again is
        // cancelled as exit_cancelled.
        if (inside != (pending.kind == "ENTER_PENDING")) {
            return cancelPending(db, pending, if (pending.kind == "ENTER_PENDING") "enter_cancelled" else "exit_cancelled")
        }
        val checkIn = pending.kind == "ENTER_PENDING"
        val eventType = if (checkIn) "CHECK_IN" else "CHECK_OUT"
        val previous = fixes.getOrNull(1)
        // The Triple is read positionally below: first is passed as implausibleJump, second as the
        // speed and third as the distance. Without a previous fix its fields reach the classifier
        // as nulls.
        val jump = FixConfidenceClassifier.detectImplausibleJump(
            location.latitude, location.longitude, doubleValue(fix["accuracy"]), longValue(fix["elapsedMs"]),
            doubleValue(previous?.get("latitude")), doubleValue(previous?.get("longitude")),
            doubleValue(previous?.get("accuracy")), longValue(previous?.get("elapsedMs")),
        )
        val selected = matches.firstOrNull { it.siteId == pending.siteId }
        // The radius is re-read from the cache for the selected site. After an exit the site is
        // not matched, so selected and radius are null.
        val radius = selected?.let { siteRadius(db, it.siteId) }
        val mocked = fix["isMocked"] == true
        // isLiveSource holds when the fix's recordedAt is within 120 s of now, and a missing
        // recordedAt counts as 0, so it is never live. selectedViaAccuracyUncertain holds when
        // distance plus accuracy exceeds the radius, e.g. 90 + 20 > 100.
        val confidence = FixConfidenceClassifier.classify(
            accuracyMeters = doubleValue(fix["accuracy"]),
            weakAccuracyThresholdMeters = doubleValue(config["weakAccuracyThresholdMeters"]) ?: 50.0,
            isLiveSource = now - (longValue(fix["recordedAt"]) ?: 0L) <= FIX_FRESH_MS,
            isMocked = mocked,
            finalMatchSiteCount = matches.size,
            selectedViaAccuracyUncertain = selected != null && radius != null && selected.distanceMeters + location.accuracy > radius,
            implausibleJump = jump.first,
            jumpSpeedMps = jump.second,
            jumpDistanceMeters = jump.third,
            prevFixAgeMs = previous?.let { p -> longValue(p["recordedAt"])?.let { now - it } },
        )
        val operationId = UUID.randomUUID().toString()
        // The event type gives the key's prefix, e.g. "check_in:" followed by the operation id.
        val idempotencyKey = "${eventType.lowercase(Locale.ROOT)}:$operationId"
        // A check-in builds a new session from the pending site. A check-out reuses the projected
        // one, so its outbox payload carries the existing sessionId.
        val session = if (checkIn) {
            mapOf("sessionId" to "session_$operationId", "workerId" to workerId, "projectId" to pending.siteId,
                "siteName" to pending.siteName, "checkInTs" to now, "operationId" to operationId)
        } else {
            activeSession(db, config)
        }
        // Projection, evidence, event, outbox and the pending row's removal commit together or not
        // at all.
        db.beginTransaction()
        try {
            // Checked again inside the transaction, before any write, since the earlier isHeld
            // test ran outside it.
            AttendanceRecoveryRestoreHold.requireCaptureAllowed(db)
            // The projection is one row with id 1. A check-in stores the new session and a
            // check-out stores null, which activeSession then reads as no session.
            db.insertWithOnConflict("attendance_session_projection", null, ContentValues().apply {
                put("projection_id", 1)
                put("company_id", companyId)
                put("active_session_json", if (checkIn) jsonText(session) else null)
                put("updated_at", now)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            val evidence = ContentValues().apply {
                put("evidence_id", "evidence_${UUID.randomUUID()}")
                put("company_id", companyId)
                put("worker_id", workerId)
                put("capture_owner_version", 1)
                put("operation_id", operationId)
                put("event_type", eventType)
                put("selected_site", pending.siteId)
                put("candidate_list_json", jsonText(matches.map { mapOf("siteId" to it.siteId, "distanceMeters" to it.distanceMeters) }))
                put("geometry_result_json", jsonText(mapOf("inside" to inside, "distanceMeters" to selected?.distanceMeters,
                    "radiusMeters" to radius, "fixConfidence" to mapOf("class" to confidence.clazz, "factors" to confidence.factors))))
                doubleValue(fix["accuracy"])?.let { put("accuracy", it) }
                put("provider", location.provider)
                put("motion_state", text(fix["motionState"]))
                put("is_mocked", if (mocked) 1 else 0)
                put("mock_state", if (mocked) "mocked" else "genuine")
                // The start is rebuilt from the deadline minus the dwell read now. With a deadline
                // of 10:02:00 and a dwell of 120000 ms the start is 10:00:00.
                put("started_at", pending.deadlineAt - (longValue(config[if (checkIn) "enterDwellMs" else "exitDwellMs"]) ?: DECISION_DWELL_MS))
                put("decided_at", now)
                put("committed_at", now)
                put("created_at", now)
                put("confidence_class", confidence.clazz)
            }
            AttendanceRawRetention.put(evidence, AttendanceRawRetention.capture(rawRetentionClock(), longValue(fix["elapsedMs"])))
            db.insertOrThrow("attendance_decision_evidence", null, evidence)
            db.insertOrThrow("attendance_event_log", null, ContentValues().apply {
                put("event_id", "event_${UUID.randomUUID()}")
                put("company_id", companyId)
                put("operation_id", operationId)
                put("event_type", eventType)
                put("selected_site", pending.siteId)
                put("payload_json", jsonText(mapOf("sessionId" to session["sessionId"], "fixConfidenceClass" to confidence.clazz)))
                put("decided_at", now)
                put("committed_at", now)
                put("created_at", now)
            })
            enqueueOutboxTx(db, companyId, workerId, operationId, idempotencyKey, mapOf(
                "kind" to eventType.lowercase(Locale.ROOT),
                "companyId" to companyId,
                "workerId" to workerId,
                "projectId" to pending.siteId,
                "projectName" to pending.siteName,
                "sessionId" to session["sessionId"],
                "operationId" to operationId,
                "idempotencyKey" to idempotencyKey,
                (if (checkIn) "checkInTs" else "checkOutTs") to now,
                "fix_confidence_class" to confidence.clazz,
                "source" to "native_geofence",
            ), now)
            // The pending row is removed inside the same transaction. If any earlier write throws,
            // the row stays and the next call evaluates it again.
            db.delete("attendance_event_log", "event_id = ?", arrayOf(pending.eventId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Commit steps carry no deadline, unlike the pending and not_due steps.
        return DecisionStep(if (checkIn) "check_in" else "check_out", pending.siteId, pending.siteName)
    }

    /**
     * deadlineAt is nullable in type, but pendingDecision always fills it from decided_at with
     * getLong.
     */
    private data class PendingDecision(val eventId: String, val kind: String, val siteId: String, val siteName: String?, val deadlineAt: Long?)

    private fun PendingDecision.step(kind: String) = DecisionStep(kind, siteId, siteName, deadlineAt)

    /**
     * committed_at IS NULL finds the rows openPending wrote. Ordering by created_at DESC means
     * only the newest uncommitted step counts if more than one exists.
     */
    private fun pendingDecision(db: SQLiteDatabase, companyId: String): PendingDecision? = db.rawQuery(
        "SELECT event_id, event_type, selected_site, payload_json, decided_at FROM attendance_event_log " +
            "WHERE company_id = ? AND event_type IN ('ENTER_PENDING', 'EXIT_PENDING') AND committed_at IS NULL ORDER BY created_at DESC LIMIT 1",
        arrayOf(companyId),
    ).use {
        if (!it.moveToFirst()) null
        else PendingDecision(it.getString(0), it.getString(1), it.getString(2), text(parseMap(it.getString(3))["siteName"]), it.getLong(4))
    }

    /**
     * decided_at holds the deadline, not a decision time. At now 1_000_000 with a dwell of 120_000
     * it is 1_120_000. committed_at is left NULL so pendingDecision can find the row.
     */
    private fun openPending(db: SQLiteDatabase, companyId: String, type: String, siteId: String, siteName: String?, dwellMs: Long, now: Long): DecisionStep {
        db.insertOrThrow("attendance_event_log", null, ContentValues().apply {
            put("event_id", "event_${UUID.randomUUID()}")
            put("company_id", companyId)
            put("event_type", type)
            put("selected_site", siteId)
            put("payload_json", jsonText(mapOf("siteName" to siteName)))
            put("started_at", now)
            put("decided_at", now + dwellMs)
            put("created_at", now)
        })
        return DecisionStep(if (type == "ENTER_PENDING") "enter_pending" else "exit_pending", siteId, siteName, now + dwellMs)
    }

    /**
     * Deleting the row is the whole cancellation; the step returned has no deadline.
     */
    private fun cancelPending(db: SQLiteDatabase, pending: PendingDecision, kind: String): DecisionStep {
        db.delete("attendance_event_log", "event_id = ?", arrayOf(pending.eventId))
        return DecisionStep(kind, pending.siteId, pending.siteName)
    }

    /** Cached sites whose outer wake circle holds the fix. */
    private fun siteMatches(db: SQLiteDatabase, location: Location): List<LocationMatch> =
        db.rawQuery("SELECT site_id, site_name, outer_wake_circle_json, raw_site_json FROM attendance_site_cache", null).use { cursor ->
            buildList {
                // continue skips a site whose circle lacks latitude, longitude or radius, so a
                // broken row never matches.
                while (cursor.moveToNext()) {
                    val circle = parseMap(cursor.getString(2))
                    val distance = FixConfidenceClassifier.haversineMeters(location.latitude, location.longitude,
                        doubleValue(circle["latitude"]) ?: continue, doubleValue(circle["longitude"]) ?: continue)
                    // The edge counts as inside: a distance exactly equal to the radius matches.
                    if (distance > (doubleValue(circle["radiusMeters"]) ?: continue)) continue
                    val site = parseMap(cursor.getString(3))
                    // assignedPriority accepts a number or numeric text; 3.9 becomes 3 because
                    // longValue truncates.
                    add(LocationMatch(cursor.getString(0), distance, longValue(site["assignedPriority"])?.toInt(),
                        text(site["candidateRole"]), cursor.getString(1)))
                }
            }
        }

    private fun siteRadius(db: SQLiteDatabase, siteId: String): Double? =
        db.rawQuery("SELECT outer_wake_circle_json FROM attendance_site_cache WHERE site_id = ?", arrayOf(siteId)).use {
            if (it.moveToFirst()) doubleValue(parseMap(it.getString(0))["radiusMeters"]) else null
        }

    /**
     * A blank string stays as it is; only null and JSON null give null.
     */
    internal fun stringValue(value: Any?): String? = when (value) {
        // JSONObject.NULL, which parsed JSON can hold, is treated as missing rather than turned
        // into the text "null".
        null, JSONObject.NULL -> null
        is String -> value
        else -> value.toString()
    }

    /**
     * A missing row or unparseable JSON gives an empty map.
     */
    internal fun getConfigSnapshotMutable(db: SQLiteDatabase = dbHelper.readableDatabase): MutableMap<String, Any?> =
        db.rawQuery("SELECT config_json FROM attendance_config_snapshot WHERE snapshot_id = 1 LIMIT 1", null).use {
            // Only the row with snapshot_id 1 is read. The copy returned is mutable so callers
            // such as confirmAttendanceContinuation can edit it and write it back.
            if (it.moveToFirst()) parseMap(it.getString(0)) else emptyMap()
        }.toMutableMap()

    /**
     * Computes, stores and returns the health snapshot. reasonCodes holds provider_inactive when
     * the state expects fixes (shadow or active_session) and none has come for longer than the
     * expected cadence since arming or the last fix.
     */
    fun getHealthSnapshot(): Map<String, Any?> {
        // Writable because the computed snapshot is stored at the end.
        val db = dbHelper.writableDatabase
        val now = getPrivacyClockNow()
        val config = getConfigSnapshotMutable(db)
        val companyId = text(config["companyId"])
        val workerId = workerId(config)
        val state = armingState(db, config, now)
        // The last fix is the newer of the newest proof sample, by its recorded time, and the
        // newest burst snapshot, by when it was logged. Null when neither table has a row.
        val lastFixAt = listOfNotNull(
            long(db, "SELECT MAX(recorded_at) FROM attendance_location_proof_outbox WHERE company_id = ? AND worker_id = ?",
                companyId.orEmpty(), workerId.orEmpty()),
            long(db, "SELECT MAX(created_at) FROM attendance_event_log WHERE company_id = ? AND event_type = 'PROVIDER_LOCATION_SNAPSHOT'",
                companyId.orEmpty()),
        ).maxOrNull()
        // Arming time is the latest of the config write, the projection write and the start of the
        // open interval. With none of these it is now, which makes silentMs 0.
        val armedAt = listOfNotNull(
            long(db, "SELECT updated_at FROM attendance_config_snapshot WHERE snapshot_id = 1"),
            long(db, "SELECT updated_at FROM attendance_session_projection WHERE projection_id = 1"),
            AttendancePrivacyPolicy.interval(config, now)?.start,
        ).maxOrNull() ?: now
        val cadenceMs = longValue(config["expectedFixCadenceMs"]) ?: DEFAULT_FIX_CADENCE_MS
        // Silence is counted from the later of arming and the last fix. With arming at 10:00, the
        // last fix at 10:03 and now 10:10, silentMs is 420000, over the 300000 default, so
        // provider_inactive is added in the shadow or active_session states.
        val silentMs = now - maxOf(armedAt, lastFixAt ?: 0L)
        val restoreHeld = AttendanceRecoveryRestoreHold.isHeld(db)
        val reasonCodes = listOfNotNull(
            "provider_inactive".takeIf { state in setOf("shadow", "active_session") && silentMs > cadenceMs },
            AttendanceRecoveryRestoreHold.REASON.takeIf { restoreHeld },
        )
        val snapshot = mapOf(
            "armingEligibilityState" to state,
            "sensingAllowed" to (AttendancePrivacyPolicy.interval(config, now) != null && !restoreHeld),
            "nextBoundaryAt" to AttendancePrivacyPolicy.nextBoundary(config, now),
            "lastFixAgeMs" to lastFixAt?.let { now - it },
            "armedButSilentMs" to silentMs,
            "expectedFixCadenceMs" to cadenceMs,
            "nativeSiteCacheCount" to count(db, "SELECT COUNT(*) FROM attendance_site_cache"),
            "pendingOutboxCount" to count(db, "SELECT COUNT(*) FROM attendance_sync_outbox WHERE state IS NULL OR state NOT IN ('done', 'synced')"),
            "pendingLocationProofCount" to count(db, "SELECT COUNT(*) FROM attendance_location_proof_outbox"),
            "unsyncedEvidenceCount" to count(db, "SELECT COUNT(*) FROM attendance_decision_evidence WHERE synced_to_server = 0"),
            "unsyncedDiagnosticsCount" to count(db, "SELECT COUNT(*) FROM attendance_diagnostics_log WHERE synced_to_server = 0"),
            "integrity" to AttendanceOperationIntegrity.healthState(db, companyId),
            "reasonCodes" to reasonCodes,
            "updatedAt" to now,
        )
        // The snapshot is written as row 1 and replaced on each call, so the table keeps only the
        // latest.
        db.insertWithOnConflict(
            "attendance_health_snapshot",
            null,
            ContentValues().apply {
                put("snapshot_id", 1)
                put("snapshot_json", ActivityRecognitionJson.mapToJson(snapshot).toString())
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        return snapshot
    }

    /**
     * Pure, so the comparator can call it on every comparison: 0 for the active session's role, 1
     * for a scheduled or assigned role inside a privacy interval, 2 for any other role, 3 for none.
     */
    internal fun locationMatchRoleRank(
        candidateRole: String?,
        config: Map<String, Any?>,
        activeSession: Map<String, Any?>,
        now: Long,
    ): Int = when {
        // For example, with no role the rank is 3. A role equal to the session's candidateRole is
        // 0. "assigned" inside an interval is 1, and "assigned" outside any interval is 2.
        candidateRole == null -> 3
        activeSession.isNotEmpty() && candidateRole == activeSession["candidateRole"] -> 0
        candidateRole in setOf("scheduled", "assigned") && AttendancePrivacyPolicy.interval(config, now) != null -> 1
        else -> 2
    }

    /**
     * Preferred ids first, then role rank, assigned priority, distance and site id.
     */
    internal fun rankLocationMatches(
        matches: List<LocationMatch>,
        preferredCandidateIds: List<String>,
        config: Map<String, Any?>,
        activeSession: Map<String, Any?>,
        now: Long,
    ): List<LocationMatch> = matches.sortedWith(
        AttendanceCoreRepositoryLocationSiteIdComparator(
            AttendanceCoreRepositoryLocationDistanceComparator(
                AttendanceCoreRepositoryLocationPriorityComparator(
                    AttendanceCoreRepositoryLocationRoleRankComparator(
                        AttendanceCoreRepositoryLocationPreferenceComparator(preferredCandidateIds),
                        this, config, activeSession, now,
                    ),
                ),
            ),
        ),
    )

    /**
     * Cached sites with a usable outer wake circle, best first: score 1.0 for a site with a
     * privacy interval now or later, then assigned priority, distance from the last known fix,
     * most recent update and site id.
     */
    internal fun rankOuterWakeCircleCandidates(lastKnown: Location?, now: Long): List<RankedOuterWakeCircleCandidate> {
        // The policy is read once before the loop, so every row is scored against the same
        // intervals.
        val db = dbHelper.readableDatabase
        val policy = AttendancePrivacyPolicy.policy(getConfigSnapshotMutable(db))
        val candidates = db.rawQuery("SELECT * FROM attendance_site_cache", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // A row without a site id or without any of the three circle numbers is
                    // skipped and never ranked.
                    val siteId = cursor.getStringOrNull("site_id") ?: continue
                    val circle = parseMap(cursor.getStringOrNull("outer_wake_circle_json"))
                    val site = OuterWakeCircleCandidate(
                        siteId,
                        cursor.getStringOrNull("site_name"),
                        doubleValue(circle["latitude"]) ?: continue,
                        doubleValue(circle["longitude"]) ?: continue,
                        doubleValue(circle["radiusMeters"]) ?: continue,
                    )
                    // A site scores 1.0 when any interval of its project ends after now, whether
                    // it is open now or later. Without a policy every site scores 0.0.
                    add(RankedOuterWakeCircleCandidate(
                        site,
                        if (policy?.intervals?.any { it.projectId == siteId && it.end > now } == true) 1.0 else 0.0,
                        longValue(parseMap(cursor.getStringOrNull("raw_site_json"))["assignedPriority"])?.toInt(),
                        lastKnown?.let {
                            FixConfidenceClassifier.haversineMeters(it.latitude, it.longitude, site.latitude, site.longitude)
                        },
                        cursor.getLongOrNull("updated_at") ?: 0L,
                    ))
                }
            }
        }
        return candidates.sortedWith(
            AttendanceCoreRepositoryOuterWakeCircleSiteIdComparator(
                AttendanceCoreRepositoryOuterWakeCircleUpdatedAtComparator(
                    AttendanceCoreRepositoryOuterWakeCircleDistanceComparator(
                        AttendanceCoreRepositoryOuterWakeCirclePriorityComparator(
                            AttendanceCoreRepositoryOuterWakeCircleScoreComparator(),
                        ),
                    ),
                ),
            ),
        )
    }

    /**
     * One page of the configured worker's unsynced rows of an owned queue (diagnostics or decision
     * evidence).
     */
    internal fun readOwnedProofQueue(
        kind: AttendanceOwnedProofQueues.Kind,
        limit: Int,
        input: Map<String, Any?>?,
    ): Map<String, Any?> = AttendanceOwnedProofQueues.read(
        dbHelper.readableDatabase, kind, limit, input.orEmpty(), ::ownedScope, { null }, ::ownedRow,
        rawRetentionClock(),
    )

    /**
     * Marks the listed ids of an owned queue as acknowledged within the configured owner's scope,
     * passing canonicalJson for any hashing the queue does.
     */
    internal fun ackOwnedProofQueue(
        kind: AttendanceOwnedProofQueues.Kind,
        ids: List<String>,
        input: Map<String, Any?>?,
    ): Map<String, Any?> = AttendanceOwnedProofQueues.ack(
        dbHelper.writableDatabase, kind, ids, input.orEmpty(), ::ownedScope, { null }, ::canonicalJson,
    )

    /**
     * The scope is read from the snapshot each time it is called, so a page read and a later ack
     * each see the owner current at that moment.
     */
    private fun ownedScope(): Map<String, Any?> {
        val config = getConfigSnapshotMutable()
        return mapOf(
            "companyId" to config["companyId"],
            "workerId" to workerId(config),
            "workerContextEpoch" to config["workerContextEpoch"],
            "sessionGeneration" to config["sessionGeneration"],
        )
    }

    /**
     * Columns become camelCase keys; *_json columns are parsed and lose the suffix.
     */
    private fun ownedRow(cursor: Cursor): Map<String, Any?> = (0 until cursor.columnCount).associate { index ->
        val column = cursor.getColumnName(index)
        // For example payload_json becomes payload, created_at becomes createdAt and
        // capture_owner_version becomes captureOwnerVersion.
        column.removeSuffix("_json").split('_').let { parts ->
            parts.first() + parts.drop(1).joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        } to when {
            // The NULL test comes first, so a NULL *_json column gives null rather than a parse
            // attempt.
            cursor.isNull(index) -> null
            column.endsWith("_json") -> ActivityRecognitionJson.parseJson(cursor.getString(index))
            // Integer columns become Long and real columns become Double; anything else, blobs
            // included, is read as text.
            cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
            cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
            else -> cursor.getString(index)
        }
    }

    /**
     * Sorted keys, no spaces, whole numbers without a fraction: the same value always gives the
     * same text.
     */
    internal fun canonicalJson(value: Any?): String = when (value) {
        // For example {b: 1.0, a: [true, "x"]} becomes {"a":[true,"x"],"b":1}. Whole numbers up to
        // 2^53 - 1 in size are written as integers, so 1 and 1.0 hash alike. Other numbers, such
        // as 1.5, go through JSONObject.numberToString.
        null, JSONObject.NULL -> "null"
        is Map<*, *> -> value.entries.map { Pair(it.key.toString(), it.value) }
            .sortedWith(AttendanceCoreRepositoryCanonicalHashSortComparator())
            .joinToString(",", "{", "}") { JSONObject.quote(it.first) + ":" + canonicalJson(it.second) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { canonicalJson(it) }
        is Array<*> -> value.joinToString(",", "[", "]") { canonicalJson(it) }
        is Boolean -> value.toString()
        is Number -> value.toDouble().let { number ->
            if (number.isFinite() && number % 1.0 == 0.0 && Math.abs(number) <= 9_007_199_254_740_991.0) {
                number.toLong().toString()
            } else {
                JSONObject.numberToString(value)
            }
        }
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Inserts a pending outbox row carrying the payload hash and the next link of the company's
     * integrity chain, persists the chain head and captures the row for recovery, all inside the
     * caller's transaction. Refused while a restore hold is set.
     */
    private fun enqueueOutboxTx(
        db: SQLiteDatabase,
        companyId: String,
        workerId: String,
        operationId: String,
        idempotencyKey: String,
        payload: Map<String, Any?>,
        now: Long,
    ) {
        // The hold is checked before the hash or chain link is prepared, so a held store starts no
        // chain work.
        AttendanceRecoveryRestoreHold.requireCaptureAllowed(db)
        // The hash covers the payload alone, before payloadHash and the proof fields are merged
        // into the stored JSON.
        val payloadHash = "sha256:" + sha256Hex(canonicalJson(payload))
        // The chain link is prepared from the company, operation, key and hash; its fields go into
        // the stored payload and its head is persisted only after the insert.
        val proof = AttendanceOperationIntegrity.prepare(db, companyId, operationId, idempotencyKey, payloadHash)
        val outboxId = "outbox_${UUID.randomUUID()}"
        db.insertOrThrow(
            "attendance_sync_outbox",
            null,
            ContentValues().apply {
                put("outbox_id", outboxId)
                put("company_id", companyId)
                put("worker_id", workerId)
                put("operation_id", operationId)
                // Later operands of + win on a key clash, so a payload key named payloadHash is
                // replaced by the computed hash.
                put("payload_json", ActivityRecognitionJson.mapToJson(
                    payload + ("payloadHash" to payloadHash) + proof.fields,
                ).toString())
                put("state", "pending")
                put("retry_count", 0)
                put("created_at", now)
                put("updated_at", now)
            },
        )
        // Runs after insertOrThrow, so a failed insert throws before the chain head moves.
        proof.persist(db, now)
        // Capture runs in the caller's transaction too, so it rolls back with the outbox row.
        AttendanceRecoveryNativeCapture.captureOutboxTx(db, outboxId)
    }

    /**
     * Only whitelisted diagnostic keys are kept (the provider's own on its armed and disarmed rows),
     * and the row is stamped with the configured owner so the owned diagnostics queue can export it.
     * A failed insert does not abort the caller's transaction.
     */
    internal fun appendDiagnostic(
        db: SQLiteDatabase,
        code: String,
        message: String,
        payload: Map<String, Any?>,
        now: Long,
    ) {
        // The config is read through the caller's handle, so inside storeConfigAndSites the row is
        // already stamped with the owner of the config being written.
        val config = getConfigSnapshotMutable(db)
        val companyId = text(config["companyId"])
        val workerId = workerId(config)
        db.insert(
            "attendance_diagnostics_log",
            null,
            ContentValues().apply {
                put("diagnostic_id", "diag_${UUID.randomUUID()}")
                put("code", AttendancePrivacyPolicy.diagnosticCode(code))
                put("message", AttendancePrivacyPolicy.diagnosticCode(code))
                put("payload_json", ActivityRecognitionJson.mapToJson(
                    if (code in PROVIDER_DIAGNOSTICS) AttendancePrivacyPolicy.providerMetadata(payload)
                    else AttendancePrivacyPolicy.diagnosticMetadata(payload),
                ).toString())
                put("created_at", now)
                // Without both a company and a worker the row gets no owner columns, so the owned
                // diagnostics queue, which is scoped by owner, does not pick it up.
                if (companyId != null && workerId != null) {
                    put("company_id", companyId)
                    put("worker_id", workerId)
                    put("capture_owner_version", 1)
                }
            },
        )
    }

    fun getPrivacyClockNow(): Long = System.currentTimeMillis()

    /**
     * Pairs a wall-clock reading with elapsed realtime taken at the same call, for retention maths
     * that must not depend on the wall clock alone.
     */
    fun rawRetentionClock(): AttendanceRawRetention.Clock =
        AttendanceRawRetention.Clock(getPrivacyClockNow(), SystemClock.elapsedRealtime())

    /**
     * Capture needs the configured owner and a privacy interval for the project at the observed
     * time.
     */
    fun isActiveWorkEvidenceCaptureAllowed(
        companyId: String?,
        workerId: String?,
        projectId: String?,
        observedAtMs: Long,
    ): Boolean {
        // The policy's owner must equal the given ids exactly, and the interval must cover
        // observedAtMs for that project, not merely now.
        if (companyId == null || workerId == null) return false
        val config = getConfigSnapshotMutable()
        val policy = AttendancePrivacyPolicy.policy(config) ?: return false
        return policy.companyId == companyId && policy.workerId == workerId &&
            AttendancePrivacyPolicy.interval(config, observedAtMs, projectId) != null
    }

    internal fun startNeedBasedSupervisor() {
        // The lock is the companion, shared by every instance, so two repositories cannot both
        // register a tick.
        synchronized(Companion) {
            // A running supervisor makes this a no-op, so repeated starts never stack ticks on the
            // handler.
            if (needSupervisorTick != null) return
            val tick = NeedBasedSupervisorTickRunnable(appContext, this)
            needSupervisorTick = tick
            // The first tick runs 60 seconds after the start, on the supervisor thread.
            needSupervisorHandler.postDelayed(tick, 60_000)
        }
    }

    internal fun stopNeedBasedSupervisor() {
        synchronized(Companion) {
            // Removing the queued run and clearing the field together means a tick already running
            // finds it is no longer registered and does not reschedule.
            needSupervisorTick?.let { needSupervisorHandler.removeCallbacks(it) }
            needSupervisorTick = null
        }
    }

    /**
     * Tells listeners the sensing permission; publish itself drops an unchanged one.
     */
    private fun publishPrivacy() {
        val db = dbHelper.readableDatabase
        val config = getConfigSnapshotMutable(db)
        val now = getPrivacyClockNow()
        // One interval lookup feeds sensingAllowed, the project, duty and end fields, so they all
        // describe the same interval.
        val interval = AttendancePrivacyPolicy.interval(config, now)
        AttendancePrivacyEvents.publish(mapOf(
            "sensingAllowed" to (interval != null && !AttendanceRecoveryRestoreHold.isHeld(db)),
            "companyId" to text(config["companyId"]),
            "workerId" to workerId(config),
            "projectId" to interval?.projectId,
            "dutyId" to interval?.dutyId,
            "intervalEndAt" to interval?.end,
            "nextBoundaryAt" to AttendancePrivacyPolicy.nextBoundary(config, now),
            "sensingGeneration" to generationKey(config, now),
            "continuationEligible" to continuationState(db, config, now).first["eligible"],
            "evaluatedAt" to now,
        ))
    }

    /**
     * The session of the configured company and worker held in the projection, or an empty map.
     */
    private fun activeSession(db: SQLiteDatabase, config: Map<String, Any?>): Map<String, Any?> {
        val companyId = text(config["companyId"]) ?: return emptyMap()
        val session = db.rawQuery(
            "SELECT active_session_json FROM attendance_session_projection WHERE projection_id = 1 AND company_id = ? LIMIT 1",
            arrayOf(companyId),
        ).use { if (it.moveToFirst()) parseMap(it.getString(0)) else emptyMap() }
        // A session with no workerId is accepted as the configured worker's. One naming another
        // worker is treated as no session.
        return session.takeIf { it["workerId"] == null || it["workerId"] == workerId(config) }.orEmpty()
    }

    private fun writeConfig(db: SQLiteDatabase, config: Map<String, Any?>, now: Long) {
        db.insertWithOnConflict(
            "attendance_config_snapshot",
            null,
            ContentValues().apply {
                put("snapshot_id", 1)
                put("config_json", ActivityRecognitionJson.mapToJson(config).toString())
                put("updated_at", now)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Any parse failure, including text that is not a JSON object, gives an empty map rather than
     * an exception.
     */
    private fun parseMap(text: String?): Map<String, Any?> =
        runCatching { ActivityRecognitionJson.parseJsonMap(text) }.getOrDefault(emptyMap())

    /**
     * Anything that is neither a list nor a map, null included, is stored as "{}".
     */
    private fun jsonText(value: Any?): String =
        ActivityRecognitionJson.toJson(value as? Iterable<*> ?: (value as? Map<*, *>).orEmpty()).toString()

    /**
     * currentWorkerId, falling back to workerId when it is missing or blank, as the policy does.
     */
    private fun workerId(config: Map<String, Any?>): String? =
        text(config["currentWorkerId"]) ?: text(config["workerId"])

    /**
     * Only real strings pass; numbers give null, unlike stringValue, which turns them into text.
     */
    private fun text(value: Any?): String? = (value as? String)?.takeIf { it.isNotBlank() }

    private fun count(db: SQLiteDatabase, sql: String): Long = long(db, sql) ?: 0L

    /**
     * A NULL result, such as MAX over rows that match nothing, gives null rather than 0.
     */
    private fun long(db: SQLiteDatabase, sql: String, vararg args: String): Long? =
        db.rawQuery(sql, args).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

    /**
     * The string "12.7" gives null, while the number 12.7 gives 12.
     */
    private fun longValue(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }

    private fun doubleValue(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * Each byte becomes two lowercase hex digits, so a digest is always 64 characters long.
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) }

    companion object {
        private const val DEFAULT_FIX_CADENCE_MS = 300_000L
        private const val DECISION_DWELL_MS = 120_000L
        private val PROVIDER_DIAGNOSTICS = setOf("attendance_provider_armed", "attendance_provider_disarmed")
        private const val FIX_FRESH_MS = 120_000L
        private const val MAX_CONFIRMATION_FIX_AGE_MS = 120_000L
        private const val MAX_CONFIRMATION_ACCURACY_METERS = 100f

        /**
         * The registered supervisor tick; a tick reschedules itself only while it is this one.
         */
        @Volatile
        internal var needSupervisorTick: Runnable? = null

        /**
         * Its thread starts on first use, since the tick does database work.
         */
        internal val needSupervisorHandler: Handler by lazy {
            Handler(HandlerThread("attendance-need-supervisor").apply { start() }.looper)
        }
    }
}
