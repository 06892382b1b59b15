/*
 * Returns the KType of plain Double and is visible only within this module.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction46DoubleType : () -> KType {
  override fun invoke() = typeOf<Double>()
}
