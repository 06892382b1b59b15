/*
 * When invoked, returns the reflected Kotlin type of a non-null String.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object SignRecoveryMessageArgType : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()
}
