/*
 * Chained RankedOuterWakeCircleCandidate step that defers to the previous comparator and, only
 * when it returns 0, orders by siteId ascending.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

internal class AttendanceCoreRepositoryOuterWakeCircleSiteIdComparator(private val previous: Comparator<RankedOuterWakeCircleCandidate>) : Comparator<RankedOuterWakeCircleCandidate> {
    override fun compare(a: RankedOuterWakeCircleCandidate, b: RankedOuterWakeCircleCandidate): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // siteId is read from the wrapped candidate, not from the ranked wrapper.
        return compareValues(a.candidate.siteId, b.candidate.siteId)
    }
}
