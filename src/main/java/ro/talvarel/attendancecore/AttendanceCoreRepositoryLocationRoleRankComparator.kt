package ro.talvarel.attendancecore

import java.util.Comparator
import ro.talvarel.attendancecore.AttendanceCoreRepository.LocationMatch

class AttendanceCoreRepositoryLocationRoleRankComparator<T>(private val thenBy: Comparator<Any?>, private val repository: AttendanceCoreRepository, private val config: Map<String, Any?>, private val activeSession: Map<String, Any?>, private val now: Long) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        run {
            val base = thenBy.compare(a, b)
            // Role rank only breaks ties left by thenBy, so it never overrides an earlier key.
            if (base != 0) return base
            val aa = a as LocationMatch; val bb = b as LocationMatch
            // Lower rank sorts first; rank is recomputed on each comparison using the same config,
            // session and now.
            val aRank = repository.locationMatchRoleRank(aa.candidateRole, config, activeSession, now)
            val bRank = repository.locationMatchRoleRank(bb.candidateRole, config, activeSession, now)
            return compareValues((aRank), (bRank))
        }
    }
}
