/*
 * When invoked, returns the KType of a non-null list of non-null Strings.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction53StringListType : () -> KType {
  override fun invoke() = typeOf<List<String>>()
}
