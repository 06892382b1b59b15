package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

class AttendanceCoreRepositoryLocationDistanceComparator<T>(private val thenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Ascending distance: the nearer match comes first once every earlier key ties.
        run { val base = thenBy.compare(a, b); if (base != 0) return base; val aa = a as LocationMatch ; val bb = b as LocationMatch; return compareValues((aa.distanceMeters), (bb.distanceMeters)); }
    }
}
