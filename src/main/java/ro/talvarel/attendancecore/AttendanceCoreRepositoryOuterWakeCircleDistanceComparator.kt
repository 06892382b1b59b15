package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

class AttendanceCoreRepositoryOuterWakeCircleDistanceComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // An unknown distance becomes Double.MAX_VALUE, placing candidates without a last-known
        // distance after measured ones.
        run { val base = thenBy.compare(a, b); if (base != 0) return base; val aa = a as RankedOuterWakeCircleCandidate ; val bb = b as RankedOuterWakeCircleCandidate; return compareValues((aa.distanceFromLastKnownMeters ?: Double.MAX_VALUE), (bb.distanceFromLastKnownMeters ?: Double.MAX_VALUE)); }
    }
}
