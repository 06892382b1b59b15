/*
 * Root key of a LocationMatch ordering: matches whose siteId is in preferredCandidateIds map to 0
 * and others to 1, so preferred sites sort first.
 */
package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

internal class AttendanceCoreRepositoryLocationPreferenceComparator(private val preferredCandidateIds: List<Any?>) : Comparator<LocationMatch> {
    override fun compare(a: LocationMatch, b: LocationMatch): Int {
        return compareValues(if (preferredCandidateIds.contains(a.siteId)) 0 else 1, if (preferredCandidateIds.contains(b.siteId)) 0 else 1)
    }
}
