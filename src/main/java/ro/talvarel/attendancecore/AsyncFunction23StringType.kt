/*
 * Module-internal; each call to invoke gives the KType of non-null String.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction23StringType : () -> KType {
  override fun invoke() = typeOf<String>()
}
