/*
 * Public, unlike its internal siblings; invoking it returns the KType of non-nullable Int.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction2IntType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
