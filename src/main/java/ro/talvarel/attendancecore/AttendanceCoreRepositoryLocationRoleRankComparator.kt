package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

internal class AttendanceCoreRepositoryLocationRoleRankComparator(private val previous: Comparator<LocationMatch>, private val repository: AttendanceCoreRepository, private val config: Map<String, Any?>, private val activeSession: Map<String, Any?>, private val now: Long) : Comparator<LocationMatch> {
    override fun compare(a: LocationMatch, b: LocationMatch): Int {
        val base = previous.compare(a, b)
        // Role rank only breaks ties left by the previous comparator, so it never overrides an earlier key.
        if (base != 0) return base
        // Lower rank sorts first; rank is recomputed on each comparison using the same config,
        // session and now.
        val aRank = repository.locationMatchRoleRank(a.candidateRole, config, activeSession, now)
        val bRank = repository.locationMatchRoleRank(b.candidateRole, config, activeSession, now)
        return compareValues(aRank, bRank)
    }
}
