package ro.talvarel.attendancecore

import expo.modules.kotlin.Promise

internal class AsyncFunction74 : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(
    args: Array<Any?>,
    promise: Promise,
  ) {
    val p0 = args[0] as String
    promise.resolve(AttendanceOperationIntegrity.signRecoveryMessage(p0))
  }
}
