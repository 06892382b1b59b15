package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction37 : () -> KType {
  /**
   * Keeps no state, and each call describes the same Int type.
   */
  override fun invoke() = typeOf<Int>()
}
