// Stand-ins for the Google Play services location clients (Play services is a program on the
// device that cannot run here). The fused client is backed by Android's LocationManager, so that
// locations given to Robolectric's location shadow reach the callbacks; the geofencing and
// activity-recognition clients record what was registered and answer with success. Members that
// the project does not call throw UnsupportedOperationException.
package com.google.android.gms.location.standin

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

private inline fun <reified T> unsupported(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.java.simpleName}.${method.name} is not part of this stand-in")
  } as T

@SuppressLint("MissingPermission")
class DeviceFusedLocationProviderClient(context: Context) : FusedLocationProviderClient by unsupported() {
  private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

  override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
    removeLocationUpdates(callback)
    var delivered = 0
    val listener = object : LocationListener {
      override fun onLocationChanged(location: Location) {
        if (listeners[callback] !== this) return
        if (++delivered >= request.maxUpdates) removeLocationUpdates(callback)
        callback.onLocationResult(LocationResult.create(listOf(location)))
      }
    }
    listeners[callback] = listener
    // Only the GPS provider is asked, with no minimum distance, and the request's priority goes
    // unused. Play services fuses its providers and picks them by priority.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper ?: Looper.getMainLooper())
    return Tasks.forResult(null)
  }

  override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
    listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    return Tasks.forResult(null)
  }

  override fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> {
    val result = if (cancellationToken != null) TaskCompletionSource<Location>(cancellationToken) else TaskCompletionSource()
    val signal = CancellationSignal()
    cancellationToken?.onCanceledRequested { signal.cancel() }
    // The priority argument is ignored and GPS alone answers, unlike Play services, which chooses
    // its sources from the priority.
    locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, Runnable::run) { location -> result.trySetResult(location) }
    return result.task
  }

  /**
   * Returns GPS's last known fix, not a fused last location as Play services does.
   */
  override fun getLastLocation(): Task<Location> =
    Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
}

class RecordingGeofencingClient : GeofencingClient by unsupported() {
  /** The geofences registered now, by request id, with the PendingIntent they fire. */
  val geofences = ConcurrentHashMap<String, Pair<Geofence, PendingIntent>>()

  /**
   * Geofences are only recorded and their PendingIntent is never sent, whereas Play services
   * monitors them and fires it on transitions.
   */
  override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
    request.geofences.forEach { geofences[it.requestId] = it to pendingIntent }
    return Tasks.forResult(null)
  }

  override fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
    geofences.values.removeIf { it.second == pendingIntent }
    return Tasks.forResult(null)
  }
}

class RecordingActivityRecognitionClient : ActivityRecognitionClient by unsupported() {
  @Volatile var transitionRequest: Pair<ActivityTransitionRequest, PendingIntent>? = null
  /** Detection interval and PendingIntent of the activity updates registered now. */
  @Volatile var activityUpdates: Pair<Long, PendingIntent>? = null

  override fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pendingIntent: PendingIntent): Task<Void> {
    transitionRequest = request to pendingIntent
    return Tasks.forResult(null)
  }

  override fun removeActivityTransitionUpdates(pendingIntent: PendingIntent): Task<Void> {
    if (transitionRequest?.second == pendingIntent) transitionRequest = null
    return Tasks.forResult(null)
  }

  override fun requestActivityUpdates(detectionIntervalMillis: Long, pendingIntent: PendingIntent): Task<Void> {
    activityUpdates = detectionIntervalMillis to pendingIntent
    return Tasks.forResult(null)
  }

  override fun removeActivityUpdates(pendingIntent: PendingIntent): Task<Void> {
    if (activityUpdates?.second == pendingIntent) activityUpdates = null
    return Tasks.forResult(null)
  }
}
