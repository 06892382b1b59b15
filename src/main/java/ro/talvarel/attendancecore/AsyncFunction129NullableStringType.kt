/*
 * Yields the KType of String? on each call, with isMarkedNullable set to true.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction129NullableStringType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
