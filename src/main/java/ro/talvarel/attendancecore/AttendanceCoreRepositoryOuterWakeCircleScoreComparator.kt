package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

class AttendanceCoreRepositoryOuterWakeCircleScoreComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Arguments are swapped, so a higher score sorts first; this step takes no thenBy.
        run { val aa = a as RankedOuterWakeCircleCandidate ; val bb = b as RankedOuterWakeCircleCandidate; return compareValues((bb.score), (aa.score)); }
    }
}
