/*
 * When invoked, returns the reflected Kotlin type of a non-null Int.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction48IntType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
