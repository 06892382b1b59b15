/*
 * Keeps the device's sensing registrations in step with the repository. Each refresh either tears
 * down geofences, activity transitions, proofs and the floor alarm, or re-registers them from the
 * ranked site list and schedules follow-up alarms and work. Refresh requests come from callers,
 * alarms, geofence errors and system recovery, and every reconcile runs under one lock. A geofence
 * event starts a short high-accuracy location burst whose fixes go to the repository, and any
 * decision step it returns drives notifications, the deadline alarm and the session pin. Stale
 * bursts and proof callbacks are recognized by comparing epoch and generation counters held in
 * this singleton.
 */
package ro.talvarel.attendancecore

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Owns the OS registrations behind attendance sensing (geofences, activity transitions, the
 * background classifier, location bursts and proofs, alarms, the location service pin and the
 * ensured work) and reconciles them with the repository's state on every refresh.
 */
internal object AttendanceProviderController {
    private const val TAG = "AttendanceCore"
    /**
     * Action strings double as the alarm identity: alarmIntent derives its request code from the
     * action's hashCode, so each action owns exactly one pending alarm slot.
     */
    const val ACTION_REARM_FLOOR = "ro.talvarel.attendancecore.action.REARM_FLOOR"
    const val ACTION_POLICY_BOUNDARY = "ro.talvarel.attendancecore.action.POLICY_BOUNDARY"
    const val ACTION_DECISION_DEADLINE = "ro.talvarel.attendancecore.action.DECISION_DEADLINE"
    /**
     * SharedPreferences file holding only the background-classifier flag, so the flag survives
     * process death.
     */
    private const val PREFS = "attendance_provider_controller"
    private const val KEY_CLASSIFIER_ARMED = "background_classifier_armed"
    private const val RESILIENCE_WORK = "attendance_resilience_net"
    /**
     * Play services allows at most 100 geofences per app, so ranked candidates beyond this count
     * are reported as omitted rather than registered.
     */
    private const val MAX_GEOFENCES = 100
    /**
     * Upper bound for every awaited Play-services task; a slower task throws TimeoutException,
     * which reconcile records as a failed refresh.
     */
    private const val TASK_TIMEOUT_MS = 5_000L
    /**
     * 15 minutes (900,000 ms); each armed reconcile re-sets the floor alarm this far ahead, so
     * refreshes keep chaining even without other triggers.
     */
    private const val REARM_FLOOR_DELAY_MS = 15 * 60_000L
    private const val BURST_MAX_UPDATES = 5
    /**
     * Used both as the burst request's duration and as the handler timeout that forces
     * finishBurst, so a burst lasts at most a minute.
     */
    private const val BURST_TIMEOUT_MS = 60_000L
    private const val PROOF_INTERVAL_MS = 60_000L
    /**
     * 900 seconds, used when the config has no numeric syncIntervalSeconds.
     */
    private const val DEFAULT_SYNC_INTERVAL_SECONDS = 900

    /** The Play-services clients the controller talks to. */
    class Clients(
        val fused: FusedLocationProviderClient,
        val geofencing: GeofencingClient,
        val activityRecognition: ActivityRecognitionClient,
    )

    /**
     * Volatile makes a host override visible to refreshes running on other threads.
     */
    @Volatile
    internal var clientsOverrideForTests: ((Context) -> Clients)? = null

    /**
     * Returns the test override when one is set, otherwise fresh Play-services clients for the
     * context; reconcile and the burst code both fetch clients through here.
     */
    internal fun clients(context: Context): Clients =
        clientsOverrideForTests?.invoke(context) ?: Clients(
            LocationServices.getFusedLocationProviderClient(context),
            LocationServices.getGeofencingClient(context),
            ActivityRecognition.getClient(context),
        )

    /**
     * Bumped on each startProofs and stopProofs; the value is handed to the proof callback so a
     * removed callback carries a generation that no longer matches.
     */
    @Volatile
    var locationProofGeneration: Long = 0L

    /**
     * Last coarse motion label from an ENTER transition; startLocationBurst prefers it over the
     * repository's stored transition.
     */
    @Volatile
    var locationProofMotionState: String? = null

    // One writer thread keeps proof samples in order across batches.
    val locationProofWriteExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "attendance-location-proof-writer").apply { isDaemon = true }
    }

    // Every reconcile runs on this one thread, so registrations never change concurrently.
    private val providerExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "attendance-provider").apply { isDaemon = true }
    }
    /**
     * Lazily started background looper on which burst and proof location callbacks and the burst
     * timeout run, keeping them off the main thread.
     */
    private val providerLooper: Looper by lazy {
        HandlerThread("attendance-provider-callbacks").apply { start() }.looper
    }
    private val providerHandler by lazy { Handler(providerLooper) }
    /**
     * Serializes reconciles, because refreshArming runs reconcile inline on non-main callers as
     * well as on the provider executor.
     */
    private val reconcileLock = Any()
    /**
     * Incremented once per reconcile and echoed in results and diagnostics, so callers can tell
     * whether a newer refresh has run.
     */
    private val refreshGeneration = AtomicLong()
    /**
     * Makes periodic sync registration happen once per process until clearPeriodicSyncEnsured
     * resets it.
     */
    private val periodicSyncEnsured = AtomicBoolean(false)
    /**
     * Keyed by reason string; stores the elapsed-realtime of the last accepted request for the
     * cooldown check.
     */
    private val lastRequestAt = ConcurrentHashMap<String, Long>()
    /**
     * Incremented for each new burst; a burst whose captured epoch differs from the current value
     * is treated as stale.
     */
    private val burstEpoch = AtomicLong()
    /**
     * True while a burst runs; releaseSessionPinIfNoSession checks it so the foreground service a
     * burst started is not stopped under it.
     */
    private val activeBurst = AtomicBoolean(false)
    /**
     * Guarded by synchronized(this); holds the most recent refresh so callers arriving before it
     * starts can join it.
     */
    private var queuedRefresh: QueuedRefresh? = null
    /**
     * Non-null exactly while proof location updates are registered; startProofs and stopProofs use
     * it as the on/off state.
     */
    private var proofCallback: LocationCallback? = null
    /**
     * Remembers which context the providers-changed receiver was registered on, so reconcile
     * registers it only once per application context.
     */
    private var providersChangedContext: Context? = null

    /**
     * A refresh slot; started flips under the object lock when its task begins, after which new
     * requests queue a fresh slot instead of joining it.
     */
    private class QueuedRefresh {
        @Volatile var started = false
        lateinit var task: FutureTask<Map<String, Any?>>
    }

    /**
     * Queues a reconcile on the provider executor, joining a queued one that has not started. A
     * joined caller's reason and metadata are not used; the queued task runs with the first
     * caller's values. A positive timeoutMs makes an off-main caller wait up to that long.
     */
    fun requestRefreshArming(
        context: Context,
        reason: String,
        metadata: Map<String, Any?> = emptyMap(),
        timeoutMs: Long = 0L,
        abuseCooldownMs: Long = 0L,
    ): Map<String, Any?> {
        val appContext = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        val last = lastRequestAt[reason]
        // Example: cooldown 30,000 ms, last request at 100,000, now 120,000; the gap is 20,000,
        // below the cooldown, so nothing is queued and lastRequestAt keeps 100,000.
        if (abuseCooldownMs > 0 && last != null && now - last < abuseCooldownMs) {
            return mapOf("requested" to false, "reason" to "cooldown", "refreshGeneration" to refreshGeneration.get())
        }
        lastRequestAt[reason] = now
        var coalesced = true
        val refresh = synchronized(this) {
            // Reuse is decided under the same lock the task takes when setting started, so a slot
            // cannot be joined after its reconcile has begun.
            queuedRefresh?.takeIf { !it.started } ?: QueuedRefresh().also { next ->
                coalesced = false
                // The task is assigned before it is submitted, so the lateinit task field is set
                // before any caller reads it.
                next.task = FutureTask {
                    synchronized(this) { next.started = true }
                    reconcile(appContext, reason, metadata)
                }
                queuedRefresh = next
                providerExecutor.execute(next.task)
            }
        }
        var timedOut = false
        // A caller on the main thread is never made to wait.
        if (timeoutMs > 0 && Looper.myLooper() != Looper.getMainLooper()) {
            // Exceptions other than a timeout are swallowed here, so timedOut stays false and the
            // result still reports requested.
            try {
                refresh.task.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                timedOut = true
            } catch (_: Exception) {
            }
        }
        return mapOf(
            "requested" to true,
            "coalesced" to coalesced,
            "refreshGeneration" to refreshGeneration.get(),
            "timedOut" to timedOut,
        )
    }

    /**
     * Synchronous refresh for background callers, returning reconcile's result; a main-thread call
     * is handed to the executor and only reports deferred.
     */
    fun refreshArming(context: Context, reason: String, metadata: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val appContext = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs directly on the executor without the coalescing slot, so a deferred call is
            // never merged with other requests.
            providerExecutor.execute { reconcile(appContext, reason, metadata) }
            return mapOf("status" to "deferred")
        }
        return reconcile(appContext, reason, metadata)
    }

    private fun reconcile(context: Context, reason: String, metadata: Map<String, Any?>): Map<String, Any?> =
        synchronized(reconcileLock) {
            // Android 8+ delivers PROVIDERS_CHANGED to runtime-registered receivers only; once per application.
            if (providersChangedContext !== context) {
                providersChangedContext = context
                ContextCompat.registerReceiver(context, AttendanceProvidersChangedReceiver(),
                    IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
            }
            // The generation is taken inside the lock, so numbers match the order in which
            // reconciles actually ran.
            val generation = refreshGeneration.incrementAndGet()
            val repository = AttendanceCoreRepository(context)
            val clients = clients(context)
            val config = repository.getConfigSnapshotMutable()
            // The repository's privacy clock supplies now, and the policy derives the next
            // interval boundary from it; a null boundary schedules no boundary alarm.
            val now = repository.getPrivacyClockNow()
            val nextBoundary = AttendancePrivacyPolicy.nextBoundary(config, now)
            try {
                // Sensing disabled or missing fine or background location permission disarms
                // everything before any registration is attempted.
                if (!repository.isSensingAllowed() || !hasLocationPermission(context)) {
                    disarm(context, clients)
                    // Only the boundary alarm stays, so sensing re-arms when the next interval starts.
                    nextBoundary?.let { setAlarm(context, ACTION_POLICY_BOUNDARY, it, "policy_boundary") }
                    recordProvider(repository, "attendance_provider_disarmed", mapOf(
                        "lastDisarmReason" to reason, "lastDisarmAt" to now, "refreshGeneration" to generation))
                    return@synchronized mapOf("status" to "disarmed", "refreshGeneration" to generation)
                }
                val state = repository.armingEligibilityState
                // A failing lastLocation call yields null instead of aborting, and ranking then
                // proceeds without a device position.
                val lastKnown = runCatching { await(clients.fused.lastLocation) }.getOrNull()
                val ranked = repository.rankOuterWakeCircleCandidates(lastKnown, now)
                // Example: 130 ranked candidates register the first 100; the armed diagnostic
                // records overflow true and the 30 remaining site IDs.
                val top = ranked.take(MAX_GEOFENCES)
                // Existing geofences on this pending intent are removed first, so sites dropped
                // from the ranking do not stay registered.
                await(clients.geofencing.removeGeofences(geofenceIntent(context)))
                if (top.isNotEmpty()) {
                    // INITIAL_TRIGGER_ENTER fires an enter at registration if the device is
                    // already inside a fence, so a user already on site is not missed.
                    val request = GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(top.map { ranked ->
                            Geofence.Builder()
                                .setRequestId(ranked.candidate.siteId)
                                .setCircularRegion(ranked.candidate.latitude, ranked.candidate.longitude, ranked.candidate.radiusMeters.toFloat())
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build()
                        })
                        .build()
                    await(clients.geofencing.addGeofences(request, geofenceIntent(context)))
                }
                // Transitions are registered or removed each reconcile depending on the activity
                // recognition permission at that moment.
                val transitionsRegistered = hasPermission(context, activityRecognitionPermission())
                if (transitionsRegistered) {
                    await(clients.activityRecognition.requestActivityTransitionUpdates(transitionRequest(), transitionIntent(context)))
                } else {
                    await(clients.activityRecognition.removeActivityTransitionUpdates(transitionIntent(context)))
                }
                // Re-evaluated each refresh, so consent or permission changes take effect without
                // calling setBackgroundClassifierArmed.
                applyBackgroundClassifier(context, clients)
                // Proofs and the service pin follow the eligibility state; outside an active
                // session the pin is released only if no burst is running.
                if (state == "active_session") {
                    startProofs(context, clients, repository)
                    AttendanceCoreLocationService.pinActiveSession(context, "active_session")
                } else {
                    stopProofs(clients)
                    releaseSessionPinIfNoSession(context)
                }
                nextBoundary?.let { setAlarm(context, ACTION_POLICY_BOUNDARY, it, "policy_boundary") }
                // Wall-clock time pairs with the RTC alarm types setAlarm uses; firing reaches
                // handleAlarm, which refreshes again and re-sets this alarm.
                setAlarm(context, ACTION_REARM_FLOOR, System.currentTimeMillis() + REARM_FLOOR_DELAY_MS, "periodic_floor")
                if (periodicSyncEnsured.compareAndSet(false, true)) {
                    val interval = (config["syncIntervalSeconds"] as? Number)?.toInt() ?: DEFAULT_SYNC_INTERVAL_SECONDS
                    AttendanceSyncScheduler.registerPeriodicSync(context, interval)
                }
                // KEEP leaves an already enqueued resilience job and its schedule untouched, so
                // repeated reconciles do not restart its 15-minute period.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    RESILIENCE_WORK,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequestBuilder<AttendanceResilienceWorker>(15, TimeUnit.MINUTES).build(),
                )
                recordProvider(repository, "attendance_provider_armed", mapOf(
                    "lastArmReason" to reason,
                    "lastArmAttemptAt" to now,
                    "geofenceOverflow" to (ranked.size > MAX_GEOFENCES),
                    "omittedSiteIds" to ranked.drop(MAX_GEOFENCES).map { it.candidate.siteId },
                    "topRankedSiteIds" to top.map { it.candidate.siteId },
                    "armedGeofenceCount" to top.size,
                    "activityTransitionsRegistered" to transitionsRegistered,
                    "refreshGeneration" to generation,
                ))
                // Caller metadata is added last, so a metadata key such as status would replace
                // the computed value.
                mapOf("status" to "armed", "state" to state, "armedGeofenceCount" to top.size, "refreshGeneration" to generation) + metadata
            } catch (error: Exception) {
                // Missing permissions and Play-services failures are recorded, never thrown.
                repository.recordDiagnostic(
                    type = "attendance_provider_refresh_failed",
                    message = "Provider refresh failed",
                    metadata = mapOf("reason" to reason, "errorClass" to error.javaClass.simpleName),
                )
                // Any exception from an awaited task, including the 5-second timeout, ends here;
                // registrations made before the failure are left as they are.
                mapOf("status" to "failed", "refreshGeneration" to generation)
            }
        }

    /**
     * Removes geofences, proofs, transitions and the floor alarm, then releases the pin unless a
     * burst or session needs it. The policy boundary alarm is not cancelled, and reconcile sets it
     * again.
     */
    private fun disarm(context: Context, clients: Clients) {
        await(clients.geofencing.removeGeofences(geofenceIntent(context)))
        stopProofs(clients)
        await(clients.activityRecognition.removeActivityTransitionUpdates(transitionIntent(context)))
        // Cancelling with a null reason still matches the armed alarm because intent extras are
        // ignored when pending intents are compared.
        context.getSystemService(AlarmManager::class.java)!!.cancel(alarmIntent(context, ACTION_REARM_FLOOR, null))
        releaseSessionPinIfNoSession(context)
    }

    private fun recordProvider(repository: AttendanceCoreRepository, type: String, metadata: Map<String, Any?>) {
        repository.recordDiagnostic(type = type, message = "Provider arming reconciled", metadata = metadata)
    }

    /**
     * Public entry for arming the 15-minute floor without a full reconcile; the reason becomes the
     * alarm's extra and later reaches refreshArming as metadata.
     */
    fun scheduleRearmFloorAlarm(context: Context, reason: String) {
        setAlarm(context.applicationContext, ACTION_REARM_FLOOR, System.currentTimeMillis() + REARM_FLOOR_DELAY_MS, reason)
    }

    /**
     * Stops the location service only when no burst is active and the repository is not in an
     * active session.
     */
    fun releaseSessionPinIfNoSession(context: Context) {
        if (activeBurst.get()) return
        if (AttendanceCoreRepository(context).armingEligibilityState != "active_session") {
            context.stopService(Intent(context, AttendanceCoreLocationService::class.java))
        }
    }

    /**
     * Lets the next reconcile register periodic sync again, for example after the sync interval
     * changes.
     */
    fun clearPeriodicSyncEnsured() {
        periodicSyncEnsured.set(false)
    }

    /**
     * Routes alarm broadcasts by action; a null intent or unknown action is only recorded as a
     * diagnostic.
     */
    fun handleAlarm(context: Context, intent: Intent?) {
        when (intent?.action) {
            ACTION_REARM_FLOOR -> refreshArming(context, "rearm_floor_alarm", mapOf("source" to intent.getStringExtra("reason")))
            ACTION_POLICY_BOUNDARY -> refreshArming(context, "policy_boundary_alarm")
            ACTION_DECISION_DEADLINE -> {
                // A due decision is acted on before the refresh, so the refresh sees the state the
                // decision produced.
                AttendanceCoreRepository(context).evaluateDecisionDeadline()?.let { actOnDecision(context, it) }
                refreshArming(context, "decision_deadline_alarm")
            }
            else -> AttendanceCoreRepository(context).recordDiagnostic(
                type = "attendance_alarm_unknown",
                message = "Alarm without a known action",
                metadata = emptyMap(),
            )
        }
    }

    /**
     * Turns a geofence broadcast into a location burst, or records why it could not.
     */
    fun handleGeofenceIntent(context: Context, intent: Intent?) {
        val repository = AttendanceCoreRepository(context)
        val event = intent?.let { GeofencingEvent.fromIntent(it) }
        if (event == null) {
            repository.recordDiagnostic(type = "attendance_geofence_event_missing", message = "Geofence intent without an event", metadata = emptyMap())
            return
        }
        if (event.hasError()) {
            repository.recordDiagnostic(
                type = "attendance_geofence_event_error",
                message = "Geofence event error",
                metadata = mapOf("status" to GeofenceStatusCodes.getStatusCodeString(event.errorCode)),
            )
            // GEOFENCE_NOT_AVAILABLE means the platform dropped the fences, typically when
            // location is turned off, so a refresh is requested without a cooldown to re-add them.
            if (event.errorCode == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) requestRefreshArming(context, "geofence_not_available")
            return
        }
        val siteIds = event.triggeringGeofences.orEmpty().map { it.requestId }
        // Only enter and exit are registered; any other code is labelled dwell.
        val transition = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
            else -> "dwell"
        }
        // The first triggering site becomes the hint, all triggering sites are the candidates, and
        // a new random ID tags this wake.
        startLocationBurst(context, "geofence_$transition", siteIds.firstOrNull(), siteIds, UUID.randomUUID().toString())
    }

    /**
     * Feeds ENTER transitions for mapped activities to the activity repository when its native
     * bridge is enabled.
     */
    fun handleActivityTransitionIntent(context: Context, intent: Intent?) {
        if (intent == null || !ActivityTransitionResult.hasResult(intent)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        val activities = ActivityRecognitionCoreRepository(context)
        result.transitionEvents.forEach { event ->
            val coarse = coarseActivity(event.activityType)
            // An ENTER for an unmapped activity sets the motion state to null, clearing the
            // previous label.
            if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) locationProofMotionState = coarse
            if (coarse == null || event.transitionType != ActivityTransition.ACTIVITY_TRANSITION_ENTER ||
                !activities.isNativeTransitionBridgeEnabled()) return@forEach
            // The event carries elapsed time only; its wall time is derived from the current offset.
            val wallTime = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.elapsedRealTimeNanos) / 1_000_000L
            activities.ingestNativeTransitionObservation(mapOf(
                "coarseActivity" to coarse,
                "confidence" to activities.transitionSynthConfidence(),
                "classificationSource" to "android_activity_transition",
                "generatedAt" to wallTime,
                "windowStart" to wallTime,
                "windowEnd" to wallTime,
                "capturedElapsedRealtimeMs" to event.elapsedRealTimeNanos / 1_000_000L,
                "evidenceSummary" to mapOf("elapsedRealtimeNanos" to event.elapsedRealTimeNanos, "transitionType" to event.transitionType),
            ))
        }
    }

    /**
     * Ingests the background classifier's most probable activity, subject to the armed flag, the
     * repository switch and recent foreground results.
     */
    fun handleActivityResultIntent(context: Context, intent: Intent?) {
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) return
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        val activities = ActivityRecognitionCoreRepository(context)
        if (!backgroundClassifierArmed(context) || !activities.isBackgroundClassifierEnabled()) return
        // A recent foreground classification wins over the background classifier.
        if (activities.isForegroundClassificationRecent(2 * activities.backgroundDetectionIntervalMs())) return
        val activity = result.mostProbableActivity
        // An unmapped most-probable type, such as tilting or unknown, drops the whole result.
        val coarse = coarseActivity(activity.type) ?: return
        activities.ingestNativeTransitionObservation(mapOf(
            "coarseActivity" to coarse,
            "confidence" to activity.confidence.toDouble(),
            "classificationSource" to "android_activity_recognition",
            "generatedAt" to result.time,
            "windowStart" to result.time,
            "windowEnd" to result.time,
            "capturedElapsedRealtimeMs" to result.elapsedRealtimeMillis,
            "top2Labels" to result.probableActivities.sortedByDescending { it.confidence }.mapNotNull { coarseActivity(it.type) }.distinct().take(2),
        ))
    }

    /**
     * Reads and clears the direct-boot marker before refreshing, so its pending value is reported
     * once, in both the refresh metadata and the lifecycle event.
     */
    fun handleSystemRecovery(context: Context, reason: String?) {
        val appContext = context.applicationContext
        val marker = AttendanceBootReceiver.consumeDirectBootMarker(appContext)
        refreshArming(appContext, "system_recovery", mapOf("action" to reason, "directBoot" to marker["pending"]))
        AttendanceCoreRuntime.recordLifecycleEvent(
            appContext,
            "attendance_system_recovery",
            mapOf("reason" to reason, "directBootPending" to marker["pending"]),
        )
    }

    fun setBackgroundClassifierArmed(context: Context, armed: Boolean) {
        val appContext = context.applicationContext
        // apply writes to disk asynchronously but updates the in-memory value at once, so the
        // applyBackgroundClassifier call below already reads the new flag.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CLASSIFIER_ARMED, armed).apply()
        applyBackgroundClassifier(appContext, clients(appContext))
    }

    private fun backgroundClassifierArmed(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CLASSIFIER_ARMED, false)

    /**
     * Requests classifier updates only when the flag, the repository switch, consent and
     * permission all allow it, otherwise removes them. These tasks are not awaited.
     */
    private fun applyBackgroundClassifier(context: Context, clients: Clients) {
        val activities = ActivityRecognitionCoreRepository(context)
        val pendingIntent = activityResultIntent(context)
        if (backgroundClassifierArmed(context) && activities.isBackgroundClassifierEnabled() &&
            activities.isConsentGranted() && hasPermission(context, activityRecognitionPermission())
        ) {
            clients.activityRecognition.requestActivityUpdates(activities.backgroundDetectionIntervalMs(), pendingIntent)
        } else {
            clients.activityRecognition.removeActivityUpdates(pendingIntent)
        }
    }

    // The bodies handed here catch and record their own failures (ShadowLocationBurstCallback).
    fun launchProviderWorker(name: String, body: () -> Unit): Thread = thread(name = name, block = body)

    /**
     * Logs the failure, then records a lifecycle event; runCatching keeps a failure while
     * recording from escaping to the caller.
     */
    fun recordThreadBodyFailure(context: Context, threadName: String, error: Throwable) {
        Log.e(TAG, "Provider thread $threadName failed", error)
        runCatching {
            AttendanceCoreRuntime.recordLifecycleEvent(
                context,
                "attendance_provider_thread_failed",
                mapOf("thread" to threadName, "error" to (error.message ?: error.javaClass.simpleName), "errorClass" to error.javaClass.simpleName),
            )
        }
    }

    /**
     * Starts a burst of up to five high-accuracy fixes over at most one minute. The burst ends
     * through finishBurst on decision, update limit, timeout, staleness or permission denial.
     */
    internal fun startLocationBurst(
        context: Context,
        triggerReason: String,
        selectedSiteHint: String?,
        candidateSiteIds: List<String>,
        wakeOperationId: String?,
    ) {
        val appContext = context.applicationContext
        val repository = AttendanceCoreRepository(appContext)
        if (!repository.isSensingAllowed() || !hasLocationPermission(appContext)) return
        val client = clients(appContext).fused
        // Taking a new epoch makes any still-running older burst stale at its next batch.
        val requestEpoch = burstEpoch.incrementAndGet()
        // Falls back to the repository's latest coarse transition from the last five minutes when
        // no transition has been seen in this process.
        val motionState = locationProofMotionState
            ?: ActivityRecognitionCoreRepository(appContext).getLatestCoarseTransition(5 * 60_000L)?.get("coarseActivity") as? String
        val completed = AtomicBoolean(false)
        // The callback and cancel action are held in mutable holders because the callback, the
        // timeout and finishBurst need to reach each other after construction.
        val callback = Ref.ObjectRef<LocationCallback?>()
        val cancelBurst = Ref.ObjectRef<(() -> Unit)?>()
        // Set before the foreground service starts so a concurrent pin release does not stop the
        // service the burst relies on.
        activeBurst.set(true)
        runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, AttendanceCoreLocationService::class.java).setAction(AttendanceCoreLocationService.ACTION_START_LOCATION_BURST),
            )
        }.onFailure { scheduleRearmFloorAlarm(appContext, "fgs_start_denied") }
        callback.element = ShadowLocationBurstCallback(
            repository, triggerReason, appContext, repository.sensingGenerationKey(), AtomicInteger(0), BURST_MAX_UPDATES,
            selectedSiteHint, motionState, client, requestEpoch, repository.workerContextEpoch(), wakeOperationId,
            completed, callback, cancelBurst, candidateSiteIds,
        )
        val timeout = Runnable { finishBurst(appContext, repository, client, completed, callback, cancelBurst, triggerReason, "timeout") }
        // Lets finishBurst remove the pending timeout when the burst ends early.
        cancelBurst.element = { providerHandler.removeCallbacks(timeout) }
        providerHandler.postDelayed(timeout, BURST_TIMEOUT_MS)
        try {
            // 1-second interval, five-update cap and 60-second duration bound the burst on the
            // provider side as well as through the timeout.
            client.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
                    .setMaxUpdates(BURST_MAX_UPDATES)
                    .setDurationMillis(BURST_TIMEOUT_MS)
                    .build(),
                callback.element!!,
                providerLooper,
            )
        } catch (error: SecurityException) {
            finishBurst(appContext, repository, client, completed, callback, cancelBurst, triggerReason, "permission_denied")
        }
    }

    /**
     * Handles one batch of burst fixes: stale requests end the burst, otherwise fixes are recorded
     * oldest first until a decision or the update limit.
     */
    fun processLocationBurstResult(
        repository: AttendanceCoreRepository,
        requestPrivacyGeneration: String,
        triggerReason: String,
        updatesRecorded: AtomicInteger,
        burstMaxUpdates: Int,
        appContext: Context,
        selectedSiteHint: String?,
        motionState: String?,
        client: FusedLocationProviderClient,
        requestEpoch: Long,
        requestWorkerEpoch: Long,
        wakeOperationId: String?,
        completed: AtomicBoolean,
        callback: Ref.ObjectRef<LocationCallback?>,
        cancelBurst: Ref.ObjectRef<(() -> Unit)?>,
        candidateSiteIds: List<String>,
        locations: List<Location>,
    ) {
        if (completed.get()) return
        // Stale when a newer burst began, the worker context epoch changed, the privacy generation
        // changed, or sensing is no longer allowed.
        if (requestEpoch != burstEpoch.get() || requestWorkerEpoch != repository.workerContextEpoch() ||
            repository.sensingGenerationKey() != requestPrivacyGeneration || !repository.isSensingAllowed()
        ) {
            finishBurst(appContext, repository, client, completed, callback, cancelBurst, triggerReason, "stale")
            return
        }
        // Example with a limit of 5: a batch of 3 brings the count to 3; the next batch records 4
        // and 5, finishes, and its third fix is not recorded.
        for (location in locations.sortedBy { it.time }) {
            val step = repository.recordBurstLocation(location, triggerReason, selectedSiteHint, candidateSiteIds, motionState, wakeOperationId)
            step?.let { actOnDecision(appContext, it) }
            val decided = step != null
            val recorded = updatesRecorded.incrementAndGet()
            if (decided || recorded >= burstMaxUpdates) {
                finishBurst(appContext, repository, client, completed, callback, cancelBurst, triggerReason, if (decided) "decided" else "max_updates")
                return
            }
        }
    }

    private fun finishBurst(
        context: Context,
        repository: AttendanceCoreRepository,
        client: FusedLocationProviderClient,
        completed: AtomicBoolean,
        callback: Ref.ObjectRef<LocationCallback?>,
        cancelBurst: Ref.ObjectRef<(() -> Unit)?>,
        triggerReason: String,
        outcome: String,
    ) {
        // The compare-and-set makes finishing idempotent, so only the first of timeout, decision,
        // staleness or denial removes updates and records the outcome.
        if (!completed.compareAndSet(false, true)) return
        callback.element?.let { client.removeLocationUpdates(it) }
        cancelBurst.element?.invoke()
        activeBurst.set(false)
        releaseSessionPinIfNoSession(context)
        repository.recordDiagnostic(
            type = "attendance_location_burst_finished",
            message = "Location burst finished",
            metadata = mapOf("triggerReason" to triggerReason, "outcome" to outcome),
        )
    }

    /** Tells the worker about a decision step and keeps the deadline alarm and session pin in line with it. */
    private fun actOnDecision(context: Context, step: AttendanceCoreRepository.DecisionStep) {
        val notifier = AttendanceDecisionNotifier(context)
        // Rounds up to whole seconds: a deadline 2,500 ms away gives (2,500 + 999) / 1,000 = 3; a
        // past deadline gives 0, as does no deadline.
        val secondsLeft = step.deadlineAt?.let { maxOf(0L, (it - System.currentTimeMillis() + 999) / 1000) } ?: 0L
        when (step.kind) {
            "enter_pending" -> notifier.notifyEnteredSite(step.siteId, step.siteName, secondsLeft)
            "exit_pending" -> notifier.notifyPendingExit(step.siteId, step.siteName, secondsLeft, null)
            "check_in" -> {
                notifier.cancelEnterNotification(step.siteId)
                notifier.notifyCheckinCommitted(step.siteId, step.siteName)
                notifier.pinActiveSessionService("check_in")
            }
            "check_out" -> {
                notifier.cancelPendingExitNotification(step.siteId)
                notifier.notifyCheckoutCommitted(step.siteId, step.siteName)
                notifier.releaseSessionPinIfIdle()
            }
            "not_due" -> Unit
            else -> {
                // Any other kind clears both the enter and pending-exit notifications for the
                // site.
                notifier.cancelEnterNotification(step.siteId)
                notifier.cancelPendingExitNotification(step.siteId)
            }
        }
        // A step with a deadline re-arms the single deadline alarm with the kind as reason; a step
        // without one cancels it.
        val deadline = step.deadlineAt
        if (deadline != null) {
            setAlarm(context, ACTION_DECISION_DEADLINE, deadline, step.kind)
        } else {
            context.getSystemService(AlarmManager::class.java)!!.cancel(alarmIntent(context, ACTION_DECISION_DEADLINE, null))
        }
    }

    /**
     * Idempotent while a proof callback exists, so repeated reconciles in an active session do not
     * stack location requests.
     */
    private fun startProofs(context: Context, clients: Clients, repository: AttendanceCoreRepository) {
        if (proofCallback != null) return
        val generation = ++locationProofGeneration
        val callback = LocationProofCallback(generation, context, repository.sensingGenerationKey())
        proofCallback = callback
        clients.fused.requestLocationUpdates(
            LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, PROOF_INTERVAL_MS).build(),
            callback,
            providerLooper,
        )
    }

    private fun stopProofs(clients: Clients) {
        val callback = proofCallback ?: return
        // The bump happens before removal, so the removed callback's generation differs from the
        // current one.
        locationProofGeneration++
        proofCallback = null
        clients.fused.removeLocationUpdates(callback)
    }

    /**
     * Tasks.await blocks and throws IllegalStateException on the main thread, which is why
     * reconcile runs off it; failures surface as ExecutionException or TimeoutException.
     */
    private fun <T> await(task: Task<T>): T = Tasks.await(task, TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS)

    /**
     * Maps Play-services activity types to this module's labels; any other type yields null.
     */
    private fun coarseActivity(type: Int): String? = when (type) {
        DetectedActivity.STILL -> "still"
        DetectedActivity.WALKING, DetectedActivity.ON_FOOT -> "walking"
        DetectedActivity.RUNNING -> "running"
        DetectedActivity.IN_VEHICLE -> "vehicle"
        DetectedActivity.ON_BICYCLE -> "bicycle"
        else -> null
    }

    /**
     * Five activity types, each with enter and exit, give ten transitions.
     */
    private fun transitionRequest() = ActivityTransitionRequest(
        listOf(DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.ON_BICYCLE, DetectedActivity.IN_VEHICLE)
            .flatMap { type ->
                listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT).map { transition ->
                    ActivityTransition.Builder().setActivityType(type).setActivityTransition(transition).build()
                }
            },
    )

    /**
     * Android 10 and later use the platform runtime permission; earlier versions check the
     * Play-services permission string.
     */
    private fun activityRecognitionPermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION
        else "com.google.android.gms.permission.ACTIVITY_RECOGNITION"

    private fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Background location is only a separate permission from Android 10, so older versions need
     * fine location alone.
     */
    private fun hasLocationPermission(context: Context) =
        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    /**
     * FLAG_MUTABLE lets Play services attach its result extras to the broadcast; request codes 1
     * to 3 keep each receiver's pending intent distinct.
     */
    private fun mutableBroadcast(context: Context, receiver: Class<*>, requestCode: Int) =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, receiver),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

    private fun geofenceIntent(context: Context) = mutableBroadcast(context, AttendanceGeofenceReceiver::class.java, 1)
    private fun transitionIntent(context: Context) = mutableBroadcast(context, AttendanceActivityTransitionReceiver::class.java, 2)
    private fun activityResultIntent(context: Context) = mutableBroadcast(context, AttendanceActivityResultReceiver::class.java, 3)

    /**
     * Immutable, since the alarm manager delivers the intent unchanged; FLAG_UPDATE_CURRENT
     * replaces the reason extra when an alarm is re-set.
     */
    private fun alarmIntent(context: Context, action: String, reason: String?) =
        PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            Intent(context, AttendanceAlarmReceiver::class.java).setAction(action).putExtra("reason", reason),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun setAlarm(context: Context, action: String, triggerAtMillis: Long, reason: String) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val pendingIntent = alarmIntent(context, action, reason)
        // The exact tier is used whenever the app may schedule exact alarms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            // setAlarmClock fires exactly and also during Doze; the null show intent attaches no
            // activity to the alarm.
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, null), pendingIntent)
        } else {
            // Without exact-alarm access, the alarm fires while idle but may be delayed by the
            // system.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }
}
