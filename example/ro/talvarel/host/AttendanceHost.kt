package ro.talvarel.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.standin.DeviceFusedLocationProviderClient
import com.google.android.gms.location.standin.RecordingActivityRecognitionClient
import com.google.android.gms.location.standin.RecordingGeofencingClient
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import ro.talvarel.attendancecore.AttendanceProviderController
import ro.talvarel.attendancecore.AttendanceRecoverySpool
import ro.talvarel.attendancecore.AttendanceSyncHeadlessService

/**
 * The device's and the OS's part for AttendanceCoreModule, for the example host: location
 * permissions granted, free space on the data partition, WorkManager for tests on a background thread, the Play-services stand-ins
 * (the fused client reads Android's LocationManager), a resumed activity holding window focus,
 * GPS fixes on request, and running a unique work the way WorkManager would once its constraints
 * hold, starting the headless sync service the sync worker asks for.
 */
object AttendanceHost {
  fun start(context: Application): Activity {
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.ACTIVITY_RECOGNITION)
    // A 16 GiB data partition with 8 GiB free (4 KiB blocks), so storage-pressure checks pass.
    ShadowStatFs.registerStats(context.filesDir, 4_194_304, 2_097_152, 2_097_152)
    // Robolectric's Os.open refuses a directory, so the recovery spool's directory fsync goes through the JVM.
    AttendanceRecoverySpool.directorySyncForTests = { directory -> FileChannel.open(directory.toPath(), StandardOpenOption.READ).use { it.force(true) } }
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
    val clients = AttendanceProviderController.Clients(DeviceFusedLocationProviderClient(context), RecordingGeofencingClient(),
      RecordingActivityRecognitionClient())
    AttendanceProviderController.clientsOverrideForTests = { clients }
    return Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
  }

  /** One GPS fix, 8 m accurate, taken now. */
  fun simulateLocation(context: Application, latitude: Double, longitude: Double) {
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude; this.longitude = longitude; accuracy = 8f
      time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
  }

  /**
   * Runs the requests of a unique work until none is left unfinished, including those a run
   * enqueues again; returns their ids and end states.
   */
  fun runWork(context: Application, name: String): Map<String, Any?> {
    val workManager = WorkManager.getInstance(context)
    val ran = LinkedHashSet<UUID>()
    val deadline = System.currentTimeMillis() + 120_000
    while (true) {
      val pending = workManager.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }.map { it.id }
      if (pending.isEmpty()) break
      ran += pending
      pending.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it) }
      while (pending.any { !workManager.getWorkInfoById(it).get()!!.state.isFinished }) {
        shadowOf(Looper.getMainLooper()).idle()
        generateSequence { shadowOf(context).nextStartedService }.forEach { intent ->
          if (intent.component?.className == AttendanceSyncHeadlessService::class.java.name) {
            Robolectric.buildService(AttendanceSyncHeadlessService::class.java, intent).create().startCommand(0, 1)
          }
        }
        check(System.currentTimeMillis() < deadline) { "work $name did not end" }
        Thread.sleep(10)
      }
    }
    return mapOf(
      "workIds" to ran.map { it.toString() },
      "states" to ran.map { workManager.getWorkInfoById(it).get()!!.state.name.lowercase(Locale.ROOT) },
    )
  }
}
