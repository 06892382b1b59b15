/*
 * Returns the KType of a nullable Map<String, Any?>, with the whole map type marked nullable.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction32NullableMapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
