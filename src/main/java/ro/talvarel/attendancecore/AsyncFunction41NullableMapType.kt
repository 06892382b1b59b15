/*
 * Module-internal; returns the KType of a nullable Map with String keys and nullable values.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction41NullableMapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
