/*
 * Returns the KType of Map<String, Any?>, and is visible only within this module.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction26MapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>>()
}
