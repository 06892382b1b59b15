package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

class AttendanceCoreRepositoryOuterWakeCirclePriorityComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // A null assignedPriority maps to Int.MAX_VALUE, so candidates without a priority trail
        // those with one.
        run { val base = thenBy.compare(a, b); if (base != 0) return base; val aa = a as RankedOuterWakeCircleCandidate ; val bb = b as RankedOuterWakeCircleCandidate; return compareValues((aa.assignedPriority ?: Int.MAX_VALUE), (bb.assignedPriority ?: Int.MAX_VALUE)); }
    }
}
