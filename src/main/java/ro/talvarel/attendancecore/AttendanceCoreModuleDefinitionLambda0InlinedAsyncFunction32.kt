package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction32 : () -> KType {
  /**
   * The outer ? makes the whole map nullable; isMarkedNullable returns true here.
   */
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
