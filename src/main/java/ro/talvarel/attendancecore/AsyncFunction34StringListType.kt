/*
 * Module-internal; invoking it returns the KType of List<String> with non-null elements.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction34StringListType : () -> KType {
  override fun invoke() = typeOf<List<String>>()
}
