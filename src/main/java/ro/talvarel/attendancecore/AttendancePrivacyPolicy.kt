/*
 * Validates a server-issued attendance privacy policy from loosely typed maps and answers, for a
 * given instant, which scheduled or continuation interval allows attendance tracking. `parse` and
 * `parseRule` turn raw maps into `Policy`, `Interval` and `Rule`, and return null for the whole
 * input if any part is malformed. `policy` binds the parsed policy to the config's company and
 * worker. `activeConfirmation`, `interval`, `dutyStop` and `nextBoundary` all read the same config
 * map, with keys for consent, the policy, continuation rows, the active episode and a duty stop.
 * The diagnostic helpers copy only allow-listed scalar keys, and `withoutRawObservation` strips
 * location and sensor keys at every map depth.
 */
package ro.talvarel.attendancecore

internal object AttendancePrivacyPolicy {
    /**
     * Codes must start with a letter and are at most 128 characters long, from letters, digits and
     * underscores.
     */
    private val diagnosticCodePattern = Regex("[A-Za-z][A-Za-z0-9_]{0,127}")
    /**
     * Ids may start with a letter or digit, may also contain dots, colons and hyphens, and are at
     * most 160 characters long.
     */
    private val diagnosticIdPattern = Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,159}")
    /**
     * String values under these keys are kept only if they match `diagnosticCodePattern`.
     */
    private val diagnosticCodeKeys = setOf(
        "reason", "triggerReason", "status", "effectiveState", "source", "action",
        "cancelReason", "activeSessionState", "providerRuntime", "geofenceOperationStage",
        "operationStage", "kind", "sampleSource", "locationSource", "transition", "stage",
        "bootstrapBranch", "rejectionReason", "returnSource", "classificationSource",
        "sensorQuality", "powerMode", "lastReason", "transitionSemantics", "errorClass",
        "assignmentScopeStatus", "scopeTruth", "scopeSource", "confirmedEmptySource",
        "worksitesLoadedState", "locationProvider", "lastShadowDecisionType")
    /**
     * The only values accepted for the `arCoarseActivity` key.
     */
    private val diagnosticCoarseActivities = setOf(
        "still", "walking", "running", "vehicle", "bicycle", "unknown")
    private val diagnosticIdKeys = setOf(
        "operationId", "outboxId", "nativeTransitionId", "wakeOperationId",
        "parentOperationId", "sessionId", "workerId", "companyId", "projectId",
        "siteId", "activeSiteId", "pendingSiteId", "candidateSiteId", "previousSiteId",
        "staleSiteId", "competingSiteId", "selectedSiteHint",
        "blockedByTransitionId", "blockedByGuardSiteId",
        "segmentId", "snapshotId", "timeEntryId", "profileId", "profileVersion",
        "previousWorkerId", "currentWorkerId")
    private val diagnosticNumberKeys = setOf(
        "retryCount", "decisionEpoch", "liveEpoch", "capturedEpoch", "refreshGeneration",
        "delayMs", "durationMs", "sampleTime", "sampleAgeMs",
        "locationTime", "startedAt", "lastSeenAt", "deadlineAt", "queuedAt",
        "siteCount", "zoneCount", "evidenceCount", "outsideEvidenceCount", "maxUpdates",
        "pendingExitDeadline",
        "requiredDwellMs", "heldTotalMs", "weakHoldCount", "breakStartedAt", "breakGraceDeadlineAt",
        "outsideDurationMs", "decisionOutsideDurationMs", "lastKnownCandidateCount",
        "maxAllowedAgeMs", "maxAllowedAccuracyMeters", "omittedCandidateCount",
        "accuracy", "accuracyMeters", "confidence", "minConfidence", "windowStart", "windowEnd",
        "generatedAt", "timestamp", "count", "limit", "timeoutMs", "waitTimeoutMs", "armedAt",
        "capturedAt", "failedAt", "recoveredAt", "expectedFixCadenceMs", "armedButSilentMs",
        "lastEvaluationAgeMs", "lastFixAgeMs", "staleAgeMs", "lastLocationAgeMs",
        "lastProviderEventAgeMs", "configuredCandidateCount", "sitesEvaluatedCount",
        "sitesInRangeCount", "localGeofencedScopeCount", "runtimeWorksitesCount",
        "worksitesLoaded", "nativeSiteCacheCount", "nativeArmedGeofenceCount",
        "sitesCount", "armedGeofenceCount")
    private val diagnosticBooleanKeys = setOf(
        "accepted", "acked", "finalized", "coalesced", "recovered", "isMocked",
        "foreground", "consentGranted", "eligible", "hasActiveSession", "requiresReview",
        "overflow", "success", "isProvisional", "scopeMismatch",
        "activityTransitionsRegistered",
        "fallbackEligible", "fallbackApplied")

    /**
     * Returns the value only when it is a non-blank String. Any other type, and null, gives null.
     */
    private fun text(value: Any?) = (value as? String)?.takeIf { it.isNotBlank() }
    private fun instant(value: Any?): Long? {
        val number = (value as? Number)?.toDouble()?.takeIf {
            // Accepts only finite, positive whole numbers no larger than the biggest integer a
            // Double holds exactly, so `toLong` is exact. For example, 1.5, 0, -3 and NaN all give
            // null.
            it.isFinite() && it > 0.0 && it <= 9_007_199_254_740_991.0 &&
                it % 1.0 == 0.0
        } ?: return null
        return number.toLong()
    }

    /** Keeps only the entries whose key is a String. */
    private fun stringKeyed(map: Map<*, *>): Map<String, Any?> =
        map.entries.filter { it.key is String }.associate { it.key as String to it.value }

    /**
     * Each `return null` inside the `map` lambdas returns from `parse` itself, because `map` is
     * inline. One bad interval or rule therefore rejects the whole policy.
     */
    fun parse(value: Any?): Policy? {
        val map = value as? Map<*, *> ?: return null
        // The version may arrive as any Number equal to 1, for example 1 or 1.0. A policy marked
        // `localOnly` is refused.
        if ((map["version"] as? Number)?.toDouble() != 1.0 ||
            map["purpose"] != "attendance_only" || map["localOnly"] == true
        ) return null
        val companyId = text(map["companyId"]) ?: return null
        val workerId = text(map["workerId"]) ?: return null
        val revision = text(map["revision"]) ?: return null
        val issuedAt = instant(map["issuedAt"]) ?: return null
        val validUntil = instant(map["validUntil"]) ?: return null
        // `issuedAt` is checked only for ordering and is not stored in `Policy`.
        if (validUntil <= issuedAt) return null
        val rawIntervals = map["intervals"] as? List<*> ?: return null
        if (rawIntervals.size > 1_024) return null
        val intervals = rawIntervals.map {
            val item = it as? Map<*, *> ?: return null
            val id = text(item["id"]) ?: return null
            val projectId = text(item["projectId"]) ?: return null
            val start = instant(item["startTsUtc"]) ?: return null
            val end = instant(item["endTsUtc"]) ?: return null
            // Intervals are half-open with a positive length, and their source must be one of the
            // two listed values.
            if (end <= start || item["source"] !in listOf("published_schedule", "authorized_extension")) return null
            // A `dutyId` key that is present must hold non-blank text, so an explicit null value
            // fails too.
            if (item.containsKey("dutyId") && text(item["dutyId"]) == null) return null
            val operation = text(item["continuationOperationId"])
            // A continuation operation id is allowed only on `authorized_extension` intervals.
            if (item.containsKey("continuationOperationId") &&
                (operation == null || item["source"] != "authorized_extension")) return null
            Interval(id, projectId, start, end, text(item["dutyId"]), item["source"] as String, operation)
        }
        // A missing rule list counts as empty. A value that is not a list, a list of more than
        // 1,024 rules, or any unparseable rule rejects the policy.
        val rawRules = map["continuationRules"] ?: emptyList<Any>()
        val continuationRules = (rawRules as? List<*>)?.takeIf { it.size <= 1_024 }
            ?.map { parseRule(it) ?: return null } ?: return null
        // No rule may extend past the policy's validity.
        if (continuationRules.any { it.maxEndTsUtc > validUntil }) return null
        return Policy(companyId, workerId, revision, validUntil, intervals, continuationRules)
    }

    /**
     * `ruleReceiptId` and `ruleRevision` are filled only when `interval` builds a continuation
     * interval from a confirmed rule.
     */
    data class Interval(
        val id: String,
        val projectId: String,
        val start: Long,
        val end: Long,
        val dutyId: String? = null,
        val source: String = "published_schedule",
        val continuationOperationId: String? = null,
        val ruleReceiptId: String? = null,
        val ruleRevision: String? = null,
    )
    /**
     * `asMap` writes the same keys that `parseRule` reads, so a rule survives a round trip through
     * a map.
     */
    data class Rule(
        val ruleReceiptId: String,
        val ruleRevision: String,
        val dutyId: String,
        val projectId: String,
        val baseIntervalId: String,
        val baseEndTsUtc: Long,
        val earliestConfirmationTsUtc: Long,
        val maxEndTsUtc: Long,
    ) {
        fun asMap(): Map<String, Any?> = mapOf(
            "ruleReceiptId" to ruleReceiptId, "ruleRevision" to ruleRevision,
            "dutyId" to dutyId, "projectId" to projectId, "baseIntervalId" to baseIntervalId,
            "baseEndTsUtc" to baseEndTsUtc, "earliestConfirmationTsUtc" to earliestConfirmationTsUtc,
            "maxEndTsUtc" to maxEndTsUtc)
    }
    data class Policy(
        val companyId: String,
        val workerId: String,
        val revision: String,
        val validUntil: Long,
        val intervals: List<Interval>,
        val continuationRules: List<Rule>,
    )

    fun parseRule(value: Any?): Rule? {
        val map = value as? Map<*, *> ?: return null
        val rule = Rule(
            text(map["ruleReceiptId"]) ?: return null,
            text(map["ruleRevision"]) ?: return null,
            text(map["dutyId"]) ?: return null,
            text(map["projectId"]) ?: return null,
            text(map["baseIntervalId"]) ?: return null,
            instant(map["baseEndTsUtc"]) ?: return null,
            instant(map["earliestConfirmationTsUtc"]) ?: return null,
            instant(map["maxEndTsUtc"]) ?: return null)
        /**
         * The confirmation window must open no later than the base end, and the maximum end must
         * be strictly later. With baseEnd 1000: earliest 900 and max 2000 pass, while max 1000
         * gives null.
         */
        return rule.takeIf { it.earliestConfirmationTsUtc <= it.baseEndTsUtc && it.maxEndTsUtc > it.baseEndTsUtc }
    }

    fun policy(config: Map<String, Any?>): Policy? {
        val policy = parse(config["privacyPolicy"]) ?: return null
        val companyId = text(config["companyId"]) ?: return null
        // `currentWorkerId` takes precedence, and `workerId` is used only when it is blank or
        // missing.
        val workerId = text(config["currentWorkerId"]) ?: text(config["workerId"]) ?: return null
        if (policy.companyId != companyId || policy.workerId != workerId) return null
        return policy
    }

    /**
     * Reads at most the first 128 rows, skips non-map entries and drops non-String keys.
     */
    fun confirmationRows(config: Map<String, Any?>): List<Map<String, Any?>> =
        (config["privacyContinuations"] as? List<*> ?: emptyList<Any>()).take(128)
            .mapNotNull { raw -> (raw as? Map<*, *>)?.let { stringKeyed(it) } }

    fun activeConfirmation(config: Map<String, Any?>, projectId: String? = null): Map<String, Any?>? {
        val policy = policy(config) ?: return null
        val episodeId = text(config["privacyContinuationActiveEpisode"]) ?: return null
        val rows = confirmationRows(config)
        // The list is searched from the end, so the last qualifying row wins.
        return rows.asReversed().firstOrNull { row ->
            val rule = parseRule(row)
            val confirmedAt = instant(row["confirmedAt"])
            val operationId = text(row["operationId"])
            // `Rule` is a data class, so this compares every field against the policy's rules. It
            // also requires a base interval with the same id, project, duty and end.
            val baseExists = rule != null && policy.continuationRules.any { it == rule } &&
                policy.intervals.any {
                    it.id == rule.baseIntervalId && it.projectId == rule.projectId &&
                        it.dutyId == rule.dutyId && it.end == rule.baseEndTsUtc
                }
            // A pre-published continuation segment must start at max(baseEnd, confirmedAt). With
            // baseEnd 1000, a confirmation at 1200 needs start 1200, and one at 900 needs start
            // 1000. Unlike `baseExists`, this check does not require the rule to appear in the
            // policy.
            val segmentExists = rule != null && operationId != null &&
                policy.intervals.any {
                    it.continuationOperationId == operationId &&
                        it.projectId == rule.projectId &&
                        it.dutyId == rule.dutyId &&
                        it.start == maxOf(rule.baseEndTsUtc, confirmedAt ?: 0L) &&
                        it.end == rule.maxEndTsUtc
                }
            // A row counts only if its idempotency key is built from its operation id, it belongs
            // to this company, worker and episode, it is not ended, and it was confirmed in
            // [earliest, maxEnd).
            rule != null && confirmedAt != null && operationId != null &&
                row["idempotencyKey"] == "duty-continuation:$operationId" &&
                row["companyId"] == policy.companyId &&
                row["workerId"] == policy.workerId && row["episodeId"] == episodeId &&
                row["endedAt"] == null && (projectId == null || projectId == rule.projectId) &&
                confirmedAt >= rule.earliestConfirmationTsUtc &&
                confirmedAt < rule.maxEndTsUtc && (baseExists || segmentExists)
        }
    }

    fun interval(
        config: Map<String, Any?>,
        at: Long,
        projectId: String? = null,
        requireConsent: Boolean = true,
    ): Interval? {
        // `consentEnabled` wins whenever it is non-null. For example, `consentEnabled=false` with
        // `trackingConsent=true` still returns null.
        if (requireConsent && ((config["consentEnabled"] ?: config["trackingConsent"]) != true)) return null
        val policy = policy(config) ?: return null
        // `at` must be positive and strictly before `validUntil`.
        if (at <= 0 || at >= policy.validUntil) return null
        val stop = config["privacyDutyStop"]
        val stopMap = stop as? Map<*, *>
        // A stop value that is present but malformed blocks every interval, rather than being
        // ignored.
        if (stop != null && (stopMap == null || text(stopMap["companyId"]) == null ||
                text(stopMap["workerId"]) == null ||
                instant(stopMap["stoppedAt"]) == null ||
                (stopMap["dutyId"] != null && text(stopMap["dutyId"]) == null))) return null
        // A stop applies only when it names this policy's company and worker.
        val stopped = stopMap?.get("companyId") == policy.companyId &&
            stopMap?.get("workerId") == policy.workerId
        val confirmation = activeConfirmation(config, projectId)
        val rule = parseRule(confirmation)
        val confirmedAt = instant(confirmation?.get("confirmedAt"))
        val base = rule?.let { r -> policy.intervals.firstOrNull { it.id == r.baseIntervalId && it.projectId == r.projectId } }
        // If confirmed on or before the base end and the base exists, the result reuses the base
        // id and start, so it extends the base. Otherwise it starts at max(baseEnd, confirmedAt)
        // with id "continuation:<operationId>". The end is always clipped to `validUntil`.
        // Example: base 800–1000, confirmed at 950, maxEnd 1500 gives 800–1500.
        val confirmed = if (rule == null || confirmedAt == null) null else rule.let {
            Interval(
                if (confirmedAt <= it.baseEndTsUtc && base != null) base.id else "continuation:${confirmation?.get("operationId")}",
                it.projectId,
                if (confirmedAt <= it.baseEndTsUtc && base != null) base.start else maxOf(it.baseEndTsUtc, confirmedAt),
                minOf(it.maxEndTsUtc, policy.validUntil), it.dutyId,
                "authorized_extension", text(confirmation?.get("operationId")),
                it.ruleReceiptId, it.ruleRevision)
        }
        // The confirmed interval comes first, so it wins over overlapping published intervals.
        // Published continuation segments are reachable only through a confirmation.
        val intervals = (listOfNotNull(confirmed) + policy.intervals.filter { it.continuationOperationId == null })
        return intervals.firstOrNull {
            // End is exclusive. When stopped, only intervals with a `dutyId` different from the
            // stop's `dutyId` remain, so a stop without a `dutyId` blocks everything.
            at >= it.start && at < it.end && (projectId == null || it.projectId == projectId) &&
                (!stopped || (text(stopMap?.get("dutyId")) != null && it.dutyId != null && stopMap?.get("dutyId") != it.dutyId))
        }
    }

    fun dutyStop(config: Map<String, Any?>, now: Long): Map<String, Any?> {
        // Any existing stop is removed first so that the currently running duty can still be
        // found. The `dutyId` is null when no interval covers `now`, including when consent is
        // off.
        val interval = interval(config.filterKeys { it != "privacyDutyStop" }, now)
        return mapOf(
            "companyId" to config["companyId"],
            "workerId" to (text(config["currentWorkerId"]) ?: text(config["workerId"])),
            "dutyId" to interval?.dutyId,
            "stoppedAt" to now,
        )
    }

    /**
     * Whenever the consent and validity checks pass, `validUntil` is itself greater than `now`, so
     * the result is non-null. Duty stops and confirmation rows are not considered.
     */
    fun nextBoundary(config: Map<String, Any?>, now: Long): Long? {
        if ((config["consentEnabled"] ?: config["trackingConsent"]) != true) return null
        val policy = policy(config) ?: return null
        if (now <= 0 || now >= policy.validUntil) return null
        return (policy.intervals.flatMap { listOf(it.start, it.end) } +
            policy.continuationRules.flatMap { listOf(it.earliestConfirmationTsUtc, it.baseEndTsUtc, it.maxEndTsUtc) } +
            policy.validUntil)
            .filter { it > now && it <= policy.validUntil }.minOrNull()
    }

    /**
     * Any value not matching the code pattern is replaced by a fixed code.
     */
    fun diagnosticCode(value: String): String =
        value.takeIf { diagnosticCodePattern.matches(it) } ?: "native_diagnostic"

    /** Allow the reviewed scalar diagnostic envelope without letting callers forward arbitrary data. */
    fun diagnosticMetadata(value: Map<String, Any?>): Map<String, Any?> = diagnosticMetadata(value, true)

    /**
     * Only the first 128 entries are examined, and unknown keys or values of the wrong type are
     * silently dropped. Numbers must be finite but may be negative or fractional.
     */
    private fun diagnosticMetadata(value: Map<String, Any?>, allowExternal: Boolean): Map<String, Any?> =
        buildMap<String, Any?> {
            for ((key, item) in value.entries.take(128)) {
                // The nested map is filtered with `allowExternal` false, so `externalDiagnostics`
                // can nest only one level deep.
                if (allowExternal && key == "externalDiagnostics" && item is Map<*, *>) {
                    this[key] = diagnosticMetadata(stringKeyed(item), allowExternal = false)
                    continue
                }
                when {
                    key == "arCoarseActivity" && item is String &&
                        item in diagnosticCoarseActivities -> this[key] = item
                    key in diagnosticCodeKeys && item is String &&
                        diagnosticCodePattern.matches(item) -> this[key] = item
                    key in diagnosticIdKeys && item is String &&
                        diagnosticIdPattern.matches(item) -> this[key] = item
                    key in diagnosticNumberKeys && item is Number &&
                        item.toDouble().isFinite() -> this[key] = item
                    key in diagnosticBooleanKeys && item is Boolean -> this[key] = item
                }
            }
        }

    fun providerMetadata(value: Map<String, Any?>): Map<String, Any?> = buildMap<String, Any?> {
        // The nested `externalDiagnostics` map is dropped, and the provider-specific keys below
        // are added on top, also from the first 128 entries.
        putAll(diagnosticMetadata(value).filterKeys { it != "externalDiagnostics" })
        for ((key, item) in value.entries.take(128)) {
            when {
                key in setOf("lastArmReason", "lastDisarmReason", "rankingSource", "effectiveStateFromHealth") &&
                    item is String && diagnosticCodePattern.matches(item) -> this[key] = item
                key == "activeSessionSiteId" && item is String &&
                    diagnosticIdPattern.matches(item) -> this[key] = item
                // Unlike the general number keys, these timestamps must also be non-negative.
                key in setOf("configuredAt", "lastArmAttemptAt", "lastDisarmAt") &&
                    item is Number && item.toDouble().isFinite() && item.toDouble() >= 0 -> this[key] = item
                key in setOf("geofenceOverflow", "activeSessionForcedIntoArmedSet",
                    "lastKnownLocationUsedForRanking", "activeSessionProjectionPresent") && item is Boolean -> this[key] = item
                key in setOf("omittedSiteIds", "topRankedSiteIds") && item is List<*> ->
                    this[key] = item.take(100).filterIsInstance<String>()
                        .filter { diagnosticIdPattern.matches(it) }
            }
        }
    }

    /**
     * Drops location, geometry and sensor keys, recursing into nested maps and
     * into maps inside lists. Other keys are kept.
     */
    fun withoutRawObservation(value: Map<String, Any?>): Map<String, Any?> =
        value.filterKeys {
            // The `(?i)` flag covers the whole pattern. The first group removes keys that contain
            // these words anywhere, for example "deviceLatitude" or "RotationRate". The anchored
            // group removes only exact names, so "lat" is dropped but "latency" is kept.
            !it.contains(Regex(
                "(?i)(latitude|longitude|geometry|polygon|coordinate|pressure|barometer|" +
                    "acceleration|rotation|sensorwindow)|" +
                    "^(lat|lng|location|lastLocationContext|motionState|activityCurrentMotionState|" +
                    "candidateList)$"))
        }.mapValues { (_, item) ->
            when (item) {
                is Map<*, *> -> withoutRawObservation(stringKeyed(item))
                is List<*> -> item.map { nested ->
                    if (nested is Map<*, *>) {
                        // Only maps that sit directly in a list are cleaned. Lists nested inside a
                        // list pass through unchanged.
                        withoutRawObservation(stringKeyed(nested))
                    } else {
                        nested
                    }
                }
                else -> item
            }
        }
}
