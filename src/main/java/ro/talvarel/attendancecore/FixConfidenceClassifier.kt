package ro.talvarel.attendancecore

/**
 * Pure, stateless helper that classifies the confidence of a single GPS fix.
 *
 * Produces a [FixConfidence] value describing the fix quality.
 */
object FixConfidenceClassifier {

    /** Maximum physically plausible travel speed (m/s). ~198 km/h. */
    const val IMPLAUSIBLE_SPEED_MPS = 55.0

    /**
     * Extra distance (metres) on top of combined accuracy before a jump is flagged.
     * Prevents correctly-sampled fixes at speed from being flagged due to GPS noise alone.
     */
    const val JUMP_NOISE_MARGIN_METERS = 50.0

    /**
     * Possible values of FixConfidence.clazz. classify picks exactly one per fix.
     */
    const val CLASS_STRONG_FRESH = "strong_fresh"
    const val CLASS_WEAK_CONFIRMED = "weak_confirmed"
    const val CLASS_STALE_FALLBACK = "stale_fallback"
    const val CLASS_AMBIGUOUS_SITE = "ambiguous_site"
    const val CLASS_NO_GPS = "no_gps"

    /**
     * Checks whether the consecutive pair of fixes (prev -> current) implies an
     * impossible travel speed, accounting for combined measurement accuracy +
     * [JUMP_NOISE_MARGIN_METERS]. Returns (implausible, speed m/s, distance m).
     *
     * Safety: returns (false, null, null) when:
     *  - prev fix is null
     *  - any elapsed-realtime timestamp is null
     *  - elapsed <= 0 (out-of-order fixes)
     */
    fun detectImplausibleJump(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        fixElapsedMs: Long?,
        prevLatitude: Double?,
        prevLongitude: Double?,
        prevAccuracyMeters: Double?,
        prevFixElapsedMs: Long?
    ): Triple<Boolean, Double?, Double?> {
        if (prevLatitude == null || prevLongitude == null) return Triple(false, null, null)
        if (fixElapsedMs == null || prevFixElapsedMs == null) return Triple(false, null, null)
        val elapsedMs = fixElapsedMs - prevFixElapsedMs
        // This also guards the division below against a zero elapsed time.
        if (elapsedMs <= 0L) return Triple(false, null, null)

        val distanceM = haversineMeters(prevLatitude, prevLongitude, latitude, longitude)
        // For example, 1,100 m over 10,000 ms gives 110 m/s.
        val speedMps = distanceM / (elapsedMs / 1000.0)

        // A null accuracy counts as 0, the tightest tolerance. For example, accuracies of 20 and
        // 30 give a 100 m budget.
        val maxAcceptable = (prevAccuracyMeters ?: 0.0) + (accuracyMeters ?: 0.0) + JUMP_NOISE_MARGIN_METERS
        // Both tests must pass. A 60 m hop in 1 s is 60 m/s, but it stays within a 100 m budget
        // and is not flagged.
        val implausible = speedMps > IMPLAUSIBLE_SPEED_MPS && distanceM > maxAcceptable
        return Triple(implausible, speedMps, distanceM)
    }

    /**
     * Classifies the quality of the GPS fix used for a single attendance transition.
     *
     * @param accuracyMeters GPS horizontal accuracy reported by the provider, or null when unknown.
     * @param weakAccuracyThresholdMeters Threshold above which accuracy is considered weak.
     * @param isLiveSource True when the fix came from a live (non-fallback) source.
     * @param isMocked True when the fix was flagged as a mock/spoofed location.
     * @param finalMatchSiteCount Number of sites confirmed at the final location (1 = unambiguous).
     * @param selectedViaAccuracyUncertain True when the selected site is near a boundary candidate via uncertainty.
     * @param implausibleJump True when the fix implies impossible travel speed from the previous fix.
     * @param jumpSpeedMps Computed speed in m/s, or null when not available.
     * @param jumpDistanceMeters Computed distance in metres, or null when not available.
     * @param prevFixAgeMs Age in ms of the previous fix, or null when not available.
     */
    fun classify(
        accuracyMeters: Double?,
        weakAccuracyThresholdMeters: Double,
        isLiveSource: Boolean,
        isMocked: Boolean,
        finalMatchSiteCount: Int,
        selectedViaAccuracyUncertain: Boolean,
        implausibleJump: Boolean,
        jumpSpeedMps: Double?,
        jumpDistanceMeters: Double?,
        prevFixAgeMs: Long?,
        /**
         * When true, the motion sensor strongly contradicts the GPS fix. Adds "sensor_contradicted"
         * as a factor only; it does not affect [FixConfidence.clazz].
         */
        sensorContradicted: Boolean = false
    ): FixConfidence {
        // Every matching condition is listed, independent of the single class chosen below. Append
        // order is fixed.
        val factors = mutableListOf<String>()

        if (accuracyMeters == null) factors += "no_accuracy"
        // Accuracy equal to the threshold is not weak.
        if (accuracyMeters != null && accuracyMeters > weakAccuracyThresholdMeters) factors += "accuracy_gt_threshold"
        if (!isLiveSource) factors += "fallback_source"
        if (isMocked) factors += "mock_provider"
        if (finalMatchSiteCount > 1) factors += "multi_site_final_overlap"
        if (selectedViaAccuracyUncertain) factors += "boundary_uncertain_selected"
        if (implausibleJump) factors += "implausible_jump"
        if (sensorContradicted) factors += "sensor_contradicted"

        val isWeakAccuracy = accuracyMeters != null && accuracyMeters > weakAccuracyThresholdMeters

        // The first match wins. Missing accuracy outranks a fallback source, which outranks
        // multi-site overlap. Only after those do the weak signals, mock included, downgrade to
        // weak_confirmed.
        val clazz = when {
            accuracyMeters == null -> CLASS_NO_GPS
            !isLiveSource -> CLASS_STALE_FALLBACK
            finalMatchSiteCount > 1 -> CLASS_AMBIGUOUS_SITE
            isWeakAccuracy || selectedViaAccuracyUncertain || implausibleJump || isMocked -> CLASS_WEAK_CONFIRMED
            else -> CLASS_STRONG_FRESH
        }

        return FixConfidence(
            clazz = clazz,
            factors = factors,
            implausibleJump = implausibleJump,
            jumpSpeedMps = jumpSpeedMps,
            jumpDistanceMeters = jumpDistanceMeters,
            prevFixAgeMs = prevFixAgeMs
        )
    }

    /** Standard Haversine great-circle distance in metres. */
    internal fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius. For example, 0.001° of latitude comes out at about 111.19 m.
        val earthRadiusMeters = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0)
        val c = 2.0 * Math.asin(Math.sqrt(a))
        return earthRadiusMeters * c
    }
}
