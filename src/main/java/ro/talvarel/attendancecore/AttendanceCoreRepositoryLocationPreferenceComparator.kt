package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

class AttendanceCoreRepositoryLocationPreferenceComparator<T>(private val preferredCandidateIds: List<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Preferred site ids sort first (0 before 1); preferred ids are not ordered among
        // themselves.
        run { val aa = a as LocationMatch ; val bb = b as LocationMatch; return compareValues((if (preferredCandidateIds.contains(aa.siteId)) 0 else 1), (if (preferredCandidateIds.contains(bb.siteId)) 0 else 1)); }
    }
}
