/*
 * An internal function object whose invoke returns the KType of plain Int.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction37IntType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
