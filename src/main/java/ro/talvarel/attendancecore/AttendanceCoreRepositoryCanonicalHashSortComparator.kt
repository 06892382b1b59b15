package ro.talvarel.attendancecore

import java.util.Comparator

class AttendanceCoreRepositoryCanonicalHashSortComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Orders Pair items by first, which must be a non-null String or the cast throws.
        run { val aa = a as Pair<*, *> ; val bb = b as Pair<*, *>; return compareValues((aa.first as String), (bb.first as String)); }
    }
}
