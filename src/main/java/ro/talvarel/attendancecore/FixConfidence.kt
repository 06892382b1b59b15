package ro.talvarel.attendancecore

/**
 * Describes the confidence level and characteristics of a GPS fix used for an attendance transition.
 */
data class FixConfidence(
    /** Classification label for the quality of the fix. One of the FixConfidenceClassifier.CLASS_* values. */
    val clazz: String,
    /** Reason codes that contributed to the classification (stable machine-readable values). */
    val factors: List<String>,
    /** True when consecutive fixes imply an impossible travel speed. */
    val implausibleJump: Boolean,
    /** Derived speed in m/s between consecutive fixes, or null when not computable. */
    val jumpSpeedMps: Double?,
    /** Straight-line distance in metres between consecutive fixes, or null when not computable. */
    val jumpDistanceMeters: Double?,
    /** Age in ms of the previous fix used for jump detection, or null when not available. */
    val prevFixAgeMs: Long?
)
