/*
 * Runs a location-type foreground service that keeps attendance work alive while a shift session
 * is pinned. onCreate first promotes the service to the foreground with a low-importance ongoing
 * notification. If that promotion throws, the service schedules a rearm floor alarm and stops
 * itself. Foreground start outcomes are stored through AttendanceCoreRepository, and lifecycle
 * events go to AttendanceCoreRuntime. Callers start it through pinActiveSession. A start with
 * neither known action is treated as a system restart and triggers re-arming.
 */
package ro.talvarel.attendancecore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Both the class and performStartForeground are open, so a subclass can replace the foreground
 * promotion step.
 */
open class AttendanceCoreLocationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Promotion must come before anything else in onCreate, because a foreground-started
        // service that never calls startForeground is treated by the system as an error. Any
        // throwable here, such as a denied start, goes to the failure branch.
        runCatching {
            performStartForeground()
        }.onFailure { error ->
            recordStartForegroundFailure(error)
            // The reason "fgs_start_denied" labels the floor alarm, so re-arming can still happen
            // later after this service instance gives up.
            AttendanceProviderController.scheduleRearmFloorAlarm(applicationContext, "fgs_start_denied")
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
            // Returning here skips both the success record and the "created" lifecycle event, so
            // only the failure event is logged for this attempt.
            return
        }
        // A failure to record the success is not a denied start.
        runCatching {
            AttendanceCoreRepository(applicationContext)
                .recordForegroundServiceStartResult("location_service_on_create", null)
        }
        AttendanceCoreRuntime.recordLifecycleEvent(
            context = applicationContext,
            eventName = "attendance_core_service_created",
            payload = mapOf("service" to "AttendanceCoreLocationService")
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        AttendanceCoreRuntime.recordLifecycleEvent(
            context = applicationContext,
            eventName = "attendance_core_service_started",
            payload = mapOf(
                "startId" to startId,
                "action" to action
            )
        )
        // A start without a known action means the system restarted the sticky service.
        if (action != ACTION_START_LOCATION_BURST && action != ACTION_PIN_ACTIVE_SESSION) {
            // Wrapped in runCatching so a failed re-arm cannot crash the restarted service. For
            // example, a sticky restart delivers a null intent, so the action is null and this
            // branch runs.
            runCatching { AttendanceProviderController.refreshArming(applicationContext, reason = "service_restart_recovery") }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the action-less start handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        AttendanceCoreRuntime.recordLifecycleEvent(applicationContext, "attendance_core_service_destroyed")
        super.onDestroy()
    }

    internal open fun performStartForeground() {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        )
    }

    /**
     * Recording is wrapped in runCatching so a logging failure cannot hide the original error. The
     * message falls back to the simple class name when the error has no message.
     */
    private fun recordStartForegroundFailure(error: Throwable) {
        runCatching {
            AttendanceCoreRepository(applicationContext)
                .recordForegroundServiceStartResult("location_service_on_create", error)
            AttendanceCoreRuntime.recordLifecycleEvent(
                context = applicationContext,
                eventName = "attendance_core_service_start_foreground_failed",
                payload = mapOf(
                    "service" to "AttendanceCoreLocationService",
                    "error" to (error.message ?: error.javaClass.simpleName),
                    "errorClass" to error.javaClass.name
                )
            )
        }
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O. This runs on every build, and
        // re-creating an existing channel id does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    AttendanceDisplayCopy.text(this, "Pontaj automat", "Automatic attendance"),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(AttendanceDisplayCopy.text(this, "Pontaj automat activ", "Automatic attendance active"))
            .setContentText(
                AttendanceDisplayCopy.text(
                    this,
                    "Confirmăm prezența cât ești în tură",
                    "Confirming your presence during your shift"
                )
            )
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START_LOCATION_BURST = "ro.talvarel.attendancecore.action.START_LOCATION_BURST"
        const val ACTION_PIN_ACTIVE_SESSION = "ro.talvarel.attendancecore.action.PIN_ACTIVE_SESSION"
        private const val CHANNEL_ID = "attendance_core_runtime"
        private const val NOTIFICATION_ID = 91451

        /**
         * Successful starts are recorded as "session_pin_<reason>", for example
         * "session_pin_shift" for the reason "shift". That record is written only after
         * startForegroundService returns without throwing.
         */
        fun pinActiveSession(context: Context, reason: String) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, AttendanceCoreLocationService::class.java).apply {
                action = ACTION_PIN_ACTIVE_SESSION
                putExtra("reason", reason)
            }
            runCatching {
                ContextCompat.startForegroundService(appContext, intent)
                AttendanceCoreRepository(appContext).recordForegroundServiceStartResult("session_pin_$reason", null)
            }.onFailure { error ->
                AttendanceCoreRepository(appContext).recordForegroundServiceStartResult("session_pin_$reason", error)
            }
        }

        fun releaseSessionPinIfIdle(context: Context) {
            // Releasing is delegated entirely to the controller, which decides whether a session
            // still needs the pin.
            AttendanceProviderController.releaseSessionPinIfNoSession(context.applicationContext)
        }
    }
}
