package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the non-nullable String KType; typeOf keeps the missing question mark.
 */
object AttendanceCoreArgType105 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
