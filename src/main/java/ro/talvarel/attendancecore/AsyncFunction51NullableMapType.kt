/*
 * When invoked, returns the KType of a nullable map from String keys to nullable values.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction51NullableMapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
