package ro.talvarel.attendancecore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AttendanceCoreModuleDefinitionLambda0InlinedAsyncFunction51 : () -> KType {
  /**
   * Nullable Map; the classifier is still Map::class, and only isMarkedNullable differs.
   */
  override fun invoke() = typeOf<Map<String, Any?>?>()
}
