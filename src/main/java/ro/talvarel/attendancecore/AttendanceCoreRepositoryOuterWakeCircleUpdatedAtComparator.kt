package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

class AttendanceCoreRepositoryOuterWakeCircleUpdatedAtComparator<T>(private val thenByDescending: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Comparing bb before aa makes this descending, so the most recently updated candidate
        // comes first.
        run { val base = thenByDescending.compare(a, b); if (base != 0) return base; val aa = a as RankedOuterWakeCircleCandidate ; val bb = b as RankedOuterWakeCircleCandidate; return compareValues((bb.updatedAt), (aa.updatedAt)); }
    }
}
