package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction46 : () -> KType {
  /**
   * Non-null Double; typeOf<Double?>() would report isMarkedNullable as true instead.
   */
  override fun invoke() = typeOf<Double>()
}
