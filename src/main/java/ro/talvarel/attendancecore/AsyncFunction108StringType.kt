/*
 * Invoking it yields the KType of String, which is not marked nullable.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction108StringType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
