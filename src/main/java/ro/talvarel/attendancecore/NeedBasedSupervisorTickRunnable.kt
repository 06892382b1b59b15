package ro.talvarel.attendancecore

import android.content.Context

class NeedBasedSupervisorTickRunnable(private val appContext: Context, private val owner: AttendanceCoreRepository) : Runnable {
    override fun run() {
            try {
                // Each tick builds a fresh repository; the owning repository is used only for
                // stringValue.
                val repo = AttendanceCoreRepository(appContext)
                // Falls back to workerId only when currentWorkerId gives null; a blank value does
                // not fall back.
                val workerId = owner.stringValue(repo.getConfigSnapshotMutable()["currentWorkerId"]) ?: owner.stringValue(repo.getConfigSnapshotMutable()["workerId"])
                // A blank or missing worker id skips the health snapshot.
                if (!workerId.isNullOrBlank()) repo.getHealthSnapshot()
            } catch (e: Throwable) {
                // A failed tick is ignored; the schedule continues below.
            }
            // Reschedule only while this runnable is still the registered tick.
            if (AttendanceCoreRepository.needSupervisorTick === this) AttendanceCoreRepository.needSupervisorHandler.postDelayed(this, 60_000)
    }
}
