/*
 * Returns the KType of Map<String, Any?>, keeping the key and value arguments.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction17MapType : () -> KType {
  override fun invoke(): KType {
    return typeOf<kotlin.collections.Map<String, Any?>>()
  }
}
