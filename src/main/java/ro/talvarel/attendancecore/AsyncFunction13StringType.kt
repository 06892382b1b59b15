/*
 * A no-argument function object that returns the KType of non-null String.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction13StringType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
