/*
 * A function object whose call yields the KType for non-nullable Double via typeOf.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object Function2DoubleType : () -> KType {
  override operator fun invoke(): KType = typeOf<Double>()
}
