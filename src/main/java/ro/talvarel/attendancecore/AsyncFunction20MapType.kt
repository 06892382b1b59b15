/*
 * Visible only inside the module, it returns the KType of Map<String, Any?>.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction20MapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>>()
}
