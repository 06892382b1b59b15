/*
 * Chained LocationMatch step that, only when the earlier comparator returns 0, orders matches by
 * siteId in natural ascending order.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

internal class AttendanceCoreRepositoryLocationSiteIdComparator(private val previous: Comparator<LocationMatch>) : Comparator<LocationMatch> {
    override fun compare(a: LocationMatch, b: LocationMatch): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.siteId, b.siteId)
    }
}
