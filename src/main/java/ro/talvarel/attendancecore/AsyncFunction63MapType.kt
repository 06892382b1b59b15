/*
 * When invoked, returns the KType of a non-null map from String keys to nullable values.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunction63MapType : () -> KType {
  override fun invoke() = typeOf<Map<String, Any?>>()
}
