/*
 * A module-internal function object whose invoke returns the KType of Map<String, Any?>.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction22MapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>>()
}
