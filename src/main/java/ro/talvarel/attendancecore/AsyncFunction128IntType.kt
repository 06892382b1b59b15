/*
 * Returns the KType of non-nullable Int each time the object is invoked.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction128IntType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
