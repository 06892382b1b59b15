/*
 * A no-argument function object whose every call gives typeOf String, non-nullable.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction105StringType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
