/*
 * Chained LocationMatch step that, on a tie, orders by assignedPriority ascending; a null priority
 * becomes Int.MAX_VALUE, so unprioritised matches sort last.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

internal class AttendanceCoreRepositoryLocationPriorityComparator(private val previous: Comparator<LocationMatch>) : Comparator<LocationMatch> {
    override fun compare(a: LocationMatch, b: LocationMatch): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.assignedPriority ?: Int.MAX_VALUE, b.assignedPriority ?: Int.MAX_VALUE)
    }
}
