/*
 * A function object returning the non-nullable String KType, built by typeOf on each call.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction90StringType : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()
}
