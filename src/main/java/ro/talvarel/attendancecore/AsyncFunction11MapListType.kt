/*
 * Returns the KType of a List whose elements are Map<String, Any?>, with the nested type arguments
 * preserved.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction11MapListType : () -> KType {
  override fun invoke(): KType {
    return typeOf<kotlin.collections.List<kotlin.collections.Map<String,Any?>>>()
  }
}
