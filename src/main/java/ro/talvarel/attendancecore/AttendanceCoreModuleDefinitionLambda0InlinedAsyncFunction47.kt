package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction47 : () -> KType {
  /**
   * Unlike the plain String suppliers, isMarkedNullable on this KType is true.
   */
  override fun invoke() = typeOf<String?>()
}
