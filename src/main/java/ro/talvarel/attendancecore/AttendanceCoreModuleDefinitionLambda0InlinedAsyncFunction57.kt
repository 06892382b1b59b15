package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction57 : () -> KType {
  /**
   * arguments[0] is String, the key type; arguments[1] is the nullable Any?.
   */
  override fun invoke() = typeOf<Map<String, Any?>>()
}
