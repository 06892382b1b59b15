package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

class AttendanceCoreRepositoryLocationSiteIdComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Last key in this step; matches with equal siteIds still compare as equal.
        run { val base = thenBy.compare(a, b); if (base != 0) return base; val aa = a as LocationMatch ; val bb = b as LocationMatch; return compareValues((aa.siteId), (bb.siteId)); }
    }
}
