/*
 * Ignores its argument array and returns milliseconds since boot, deep sleep included, as a
 * Double.
 */
package ro.talvarel.attendancecore

import android.os.SystemClock

internal class ElapsedRealtimeFunction : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = SystemClock.elapsedRealtime().toDouble()
}
