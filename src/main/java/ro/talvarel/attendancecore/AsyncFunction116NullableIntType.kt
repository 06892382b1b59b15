/*
 * Returns the KType of Int marked nullable, so its isMarkedNullable is true.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction116NullableIntType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int?>()
  }
}
