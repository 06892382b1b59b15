/*
 * Gives the KType of Map<String, Any?>?, where the map itself may be null.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction35NullableMapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
