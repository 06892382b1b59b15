/*
 * Returns the KType of Map<String, Any?> with the outer type marked nullable.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction38NullableMapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
