package ro.talvarel.attendancecore.detox

import androidx.test.espresso.IdlingResource

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stable-state [IdlingResource] for Espresso.
 *
 * Idle once every flag in [AttendanceCoreIdlingSignals] is set.
 *
 * - [previouslyIdle] tracks the last reported state, so [callback.onTransitionToIdle] fires
 *   only once per not-idle → idle change.
 * - [name] is fixed to "AttendanceCoreIdlingResource".
 */
object AttendanceCoreIdlingResource : IdlingResource {
    private val previouslyIdle = AtomicBoolean(false)
    private var callback: IdlingResource.ResourceCallback? = null

    override fun getName(): String = "AttendanceCoreIdlingResource"

    override fun isIdleNow(): Boolean {
        val nowIdle = AttendanceCoreIdlingSignals.bootstrapComplete.get() &&
            AttendanceCoreIdlingSignals.firstConfigReceived.get() &&
            AttendanceCoreIdlingSignals.outboxReplayed.get()
        // compareAndSet lets only the first idle poll after a not-idle one fire the callback;
        // later idle polls return true silently.
        if (nowIdle && previouslyIdle.compareAndSet(false, true)) {
            callback?.onTransitionToIdle()
        }
        // Clearing the flag re-arms the callback, so a later return to idle is reported again.
        if (!nowIdle) {
            previouslyIdle.set(false)
        }
        return nowIdle
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
        this.callback = callback
    }
}
