package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

class AttendanceCoreRepositoryLocationPriorityComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // A missing priority becomes Int.MAX_VALUE, so matches without one sort after any assigned
        // priority.
        run { val base = thenBy.compare(a, b); if (base != 0) return base; val aa = a as LocationMatch ; val bb = b as LocationMatch; return compareValues((aa.assignedPriority ?: Int.MAX_VALUE), (bb.assignedPriority ?: Int.MAX_VALUE)); }
    }
}
