package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.RankedOuterWakeCircleCandidate

internal class AttendanceCoreRepositoryOuterWakeCircleScoreComparator : Comparator<RankedOuterWakeCircleCandidate> {
    override fun compare(a: RankedOuterWakeCircleCandidate, b: RankedOuterWakeCircleCandidate): Int {
        // Arguments are swapped, so a higher score sorts first; this step takes no previous comparator.
        return compareValues(b.score, a.score)
    }
}
