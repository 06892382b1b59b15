/*
 * Returns the KType of String marked nullable, String?, each time it is invoked.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction141NullableStringType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
