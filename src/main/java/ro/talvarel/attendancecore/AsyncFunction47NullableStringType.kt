/*
 * When invoked, returns the reflected Kotlin type of a nullable String.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction47NullableStringType : () -> KType {
  override fun invoke() = typeOf<String?>()
}
