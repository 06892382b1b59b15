/*
 * Module-internal; each invocation returns the KType of non-nullable Int.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction44IntType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
