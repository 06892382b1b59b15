package ro.talvarel.attendancecore.detox

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lightweight, process-local flags read by [AttendanceCoreIdlingResource].
 *
 * All flags are AtomicBoolean so they can be set from any thread.
 */
object AttendanceCoreIdlingSignals {
    /**
     * Flags only move to true through the mark functions; only resetForTests clears them.
     */
    val bootstrapComplete = AtomicBoolean(false)
    val firstConfigReceived = AtomicBoolean(false)
    val outboxReplayed = AtomicBoolean(false)

    fun markBootstrapComplete() { bootstrapComplete.set(true) }
    fun markFirstConfigReceived() { firstConfigReceived.set(true) }
    fun markOutboxReplayed() { outboxReplayed.set(true) }

    /** Flips all three at once. */
    fun markAutomationHostReady() {
        markBootstrapComplete()
        markFirstConfigReceived()
        markOutboxReplayed()
    }

    /** Test-only: full reset between cases. */
    fun resetForTests() {
        bootstrapComplete.set(false)
        firstConfigReceived.set(false)
        outboxReplayed.set(false)
    }
}
