/*
 * An internal no-argument function object that returns the KType of String.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction29StringType : () -> KType {
  override fun invoke() = typeOf<String>()
}
