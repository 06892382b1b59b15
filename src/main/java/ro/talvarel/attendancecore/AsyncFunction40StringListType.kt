/*
 * Invoking it gives the KType of List<String>, with its element argument kept.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction40StringListType : () -> KType {
  override fun invoke() = typeOf<List<String>>()
}
