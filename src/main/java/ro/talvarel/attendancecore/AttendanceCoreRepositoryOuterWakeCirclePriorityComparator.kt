/*
 * Chained RankedOuterWakeCircleCandidate step that breaks ties by assignedPriority, lowest first;
 * null counts as Int.MAX_VALUE, so priorities 2, null, 1 sort as 1, 2, null.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

internal class AttendanceCoreRepositoryOuterWakeCirclePriorityComparator(private val previous: Comparator<RankedOuterWakeCircleCandidate>) : Comparator<RankedOuterWakeCircleCandidate> {
    override fun compare(a: RankedOuterWakeCircleCandidate, b: RankedOuterWakeCircleCandidate): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.assignedPriority ?: Int.MAX_VALUE, b.assignedPriority ?: Int.MAX_VALUE)
    }
}
