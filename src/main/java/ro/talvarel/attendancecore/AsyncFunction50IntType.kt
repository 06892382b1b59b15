/*
 * Each time it is invoked, returns the KType of a non-null Int.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction50IntType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
