/*
 * Each invocation returns the KType of Map<String, Any?>, including both of its type arguments.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction114MapType : () -> KType {
  override fun invoke(): KType {
    return typeOf<kotlin.collections.Map<String, Any?>>()
  }
}
