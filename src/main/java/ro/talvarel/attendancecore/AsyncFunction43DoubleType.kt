/*
 * An internal function object returning the KType of Double, which is not marked nullable.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction43DoubleType : () -> KType {
  override fun invoke() = typeOf<Double>()
}
