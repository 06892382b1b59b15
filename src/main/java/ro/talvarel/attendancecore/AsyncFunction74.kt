package ro.talvarel.attendancecore

import expo.modules.kotlin.Promise

internal class AsyncFunction74 : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(
    args: Array<Any?>,
    promise: Promise,
  ) {
    val p0 = promise as String
    AttendanceOperationIntegrity.signRecoveryMessage(p0)
  }
}
