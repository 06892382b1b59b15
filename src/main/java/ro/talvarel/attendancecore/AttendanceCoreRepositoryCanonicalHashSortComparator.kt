package ro.talvarel.attendancecore

import java.util.Comparator

internal class AttendanceCoreRepositoryCanonicalHashSortComparator : Comparator<Pair<String, Any?>> {
    override fun compare(a: Pair<String, Any?>, b: Pair<String, Any?>): Int {
        // Orders Pair items by first, a non-null String.
        return compareValues(a.first, b.first)
    }
}
