/*
 * Each call to invoke returns the KType of Map<String, Any?>, type arguments included.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction132MapType : () -> KType {
  override fun invoke(): KType {
    return typeOf<kotlin.collections.Map<String, Any?>>()
  }
}
