package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction53 : () -> KType {
  /**
   * The classifier is List::class; the element type sits in arguments[0].
   */
  override fun invoke() = typeOf<List<String>>()
}
