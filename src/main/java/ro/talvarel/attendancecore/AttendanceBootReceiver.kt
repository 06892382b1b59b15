/*
 * Handles boot broadcasts by choosing between a deferred direct-boot path and a full recovery run.
 * When the broadcast is a locked boot, or the user is still locked, it writes a marker into
 * device-protected preferences, tries to note a pending recovery through the repository, and
 * returns at once. Otherwise it keeps the broadcast alive with goAsync and runs recovery on a
 * worker thread. On that thread a test delegate takes the place of AttendanceProviderController
 * when one is set, and any throw goes to a diagnostic, marker and re-arm fallback.
 * consumeDirectBootMarker later reads the marker and clears it.
 */
package ro.talvarel.attendancecore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import kotlin.concurrent.thread

class AttendanceBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        val action = intent?.action
        // A locked-boot action always takes the marker path, even if the unlock check says
        // unlocked. Credential-protected storage is not available before unlock, which is why the
        // repository call below sits inside a catch.
        if (
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            !isUserUnlocked(appContext)
        ) {
            recordDirectBootMarker(appContext, action)
            try {
                // The unlock state is queried again here, so it may already read true if the user
                // unlocked after the check above.
                AttendanceCoreRepository(appContext).recordDirectBootRecoveryPending(
                    action = action,
                    deviceUnlocked = isUserUnlocked(appContext),
                )
            } catch (_: Throwable) {
                // The marker above remains the direct-boot fallback.
            }
            return
        }

        // Until finish is called, the receiver's broadcast stays open while the thread works after
        // onReceive has returned.
        val pendingResult = goAsync()
        thread(name = "attendance-boot-receiver") {
            try {
                // The volatile field is read once into a local, so a test that clears it midway
                // cannot null the value between the check and the call.
                val delegate = systemRecoveryDelegateForTests
                if (delegate != null) {
                    delegate(appContext, action)
                } else {
                    AttendanceProviderController.handleSystemRecovery(appContext, action)
                }
            } catch (error: Throwable) {
                recordBootRecoveryFailure(appContext, action, error)
            } finally {
                // Finishing in finally ends the broadcast after both success and failure.
                pendingResult?.finish()
            }
        }
    }

    /**
     * Each of the three steps is isolated, so a diagnostic write failure still lets the marker and
     * the re-arm run.
     */
    private fun recordBootRecoveryFailure(context: Context, action: String?, error: Throwable) {
        // Persist the failure, leave a direct-boot marker and re-arm as a fallback.
        try {
            AttendanceCoreRepository(context).recordDiagnostic(
                type = "attendance_boot_recovery_failed",
                message = "Boot recovery threw before arming completed; fallback re-arm attempted",
                metadata = mapOf(
                    "action" to action,
                    "error" to (error.message ?: error.javaClass.simpleName),
                ),
            )
        } catch (_: Throwable) {
            // Diagnostics must not turn repair into a second receiver failure.
        }
        // A null action is stored as "boot_recovery_failure" here, not as the "locked_boot"
        // default.
        recordDirectBootMarker(context, action ?: "boot_recovery_failure")
        try {
            AttendanceProviderController.refreshArming(
                context,
                "boot_recovery_failure_fallback",
                mapOf("source" to "boot_receiver_catch"),
            )
        } catch (_: Throwable) {
            // The marker above lets a later unlock replay the same repair.
        }
    }

    private fun isUserUnlocked(context: Context): Boolean {
        // Returns false only when the service exists and reports the user as locked. A missing
        // service, or a throwing query, counts as unlocked: null from let compares != false as
        // true.
        return context.getSystemService(UserManager::class.java)?.let { manager ->
            runCatching { manager.isUserUnlocked }.getOrDefault(true)
        } != false
    }

    private fun recordDirectBootMarker(context: Context, action: String?) {
        try {
            // Device-protected storage stays readable before unlock. Each write overwrites the
            // previous marker, so only the latest action and time are kept.
            context.createDeviceProtectedStorageContext()
                .getSharedPreferences("attendance_direct_boot_recovery", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pending_unlock_recovery", true)
                .putString("last_action", action ?: "locked_boot")
                .putLong("pending_at", System.currentTimeMillis())
                .apply()
        } catch (_: Throwable) {
            // Direct-boot diagnostics must stay outside the arming path;
            // the next user-unlocked or normal startup can still recover.
        }
    }

    companion object {
        /**
         * Volatile, so the receiver's worker thread sees a delegate assigned from a test thread.
         */
        @Volatile
        @JvmStatic
        internal var systemRecoveryDelegateForTests: ((Context, String?) -> Unit)? = null

        /**
         * Returns a summary map and clears the three keys only when pending is true. If the
         * preferences cannot be read, it returns pending=false with an error tag instead of
         * throwing.
         */
        internal fun consumeDirectBootMarker(context: Context): Map<String, Any?> {
            return try {
                val preferences = context.createDeviceProtectedStorageContext()
                    .getSharedPreferences("attendance_direct_boot_recovery", Context.MODE_PRIVATE)
                val pending = preferences.getBoolean("pending_unlock_recovery", false)
                val summary = mapOf(
                    "pending" to pending,
                    "lastAction" to preferences.getString("last_action", null),
                    "pendingAt" to if (preferences.contains("pending_at")) {
                        preferences.getLong("pending_at", 0L)
                    } else {
                        null
                    },
                )
                if (pending) {
                    preferences.edit()
                        .remove("pending_unlock_recovery")
                        .remove("last_action")
                        .remove("pending_at")
                        .apply()
                }
                summary
            } catch (_: Throwable) {
                mapOf(
                    "pending" to false,
                    "error" to "direct_boot_marker_unreadable",
                )
            }
        }
    }
}
