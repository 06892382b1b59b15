package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

internal class AttendanceCoreRepositoryOuterWakeCircleUpdatedAtComparator(private val previous: Comparator<RankedOuterWakeCircleCandidate>) : Comparator<RankedOuterWakeCircleCandidate> {
    override fun compare(a: RankedOuterWakeCircleCandidate, b: RankedOuterWakeCircleCandidate): Int {
        // Comparing b before a makes this descending, so the most recently updated candidate
        // comes first.
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
