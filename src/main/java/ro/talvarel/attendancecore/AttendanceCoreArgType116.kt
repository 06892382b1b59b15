package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the nullable Int KType, so the nullability marker is kept.
 */
object AttendanceCoreArgType116 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int?>()
  }
}
