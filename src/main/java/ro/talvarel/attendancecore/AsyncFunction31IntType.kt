/*
 * Module-internal; each invocation yields the KType of Int, which is not nullable.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction31IntType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
