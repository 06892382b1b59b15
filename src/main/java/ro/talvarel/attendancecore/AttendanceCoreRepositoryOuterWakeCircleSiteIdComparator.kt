package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

class AttendanceCoreRepositoryOuterWakeCircleSiteIdComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Compares the wrapped candidate's siteId in ascending order, after every earlier key
        // ties.
        run { val base = thenBy.compare(a, b); if (base != 0) return base; val aa = a as RankedOuterWakeCircleCandidate ; val bb = b as RankedOuterWakeCircleCandidate; return compareValues((aa.candidate.siteId), (bb.candidate.siteId)); }
    }
}
