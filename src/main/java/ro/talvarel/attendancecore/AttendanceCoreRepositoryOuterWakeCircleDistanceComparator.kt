/*
 * Chained step for outer wake circle candidates that, on a tie, prefers the one closer to the last
 * known position; a missing distance counts as Double.MAX_VALUE, so such candidates sort after
 * measured ones.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

internal class AttendanceCoreRepositoryOuterWakeCircleDistanceComparator(private val previous: Comparator<RankedOuterWakeCircleCandidate>) : Comparator<RankedOuterWakeCircleCandidate> {
    override fun compare(a: RankedOuterWakeCircleCandidate, b: RankedOuterWakeCircleCandidate): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.distanceFromLastKnownMeters ?: Double.MAX_VALUE, b.distanceFromLastKnownMeters ?: Double.MAX_VALUE)
    }
}
