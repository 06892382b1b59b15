/*
 * Gives the KType of plain Int, which is not marked nullable, when invoked.
 */
package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunction138IntType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Int>()
  }
}
