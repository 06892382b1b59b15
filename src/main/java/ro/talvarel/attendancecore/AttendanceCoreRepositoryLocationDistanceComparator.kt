/*
 * Chained LocationMatch step that keeps the earlier comparator's verdict and, only on a tie, puts
 * the match with the smaller distanceMeters first.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

internal class AttendanceCoreRepositoryLocationDistanceComparator(private val previous: Comparator<LocationMatch>) : Comparator<LocationMatch> {
    override fun compare(a: LocationMatch, b: LocationMatch): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.distanceMeters, b.distanceMeters)
    }
}
