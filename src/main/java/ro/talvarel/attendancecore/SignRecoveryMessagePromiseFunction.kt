/*
 * Resolves the promise with signRecoveryMessage of the first argument, which must be a String.
 */
package ro.talvarel.attendancecore

import expo.modules.kotlin.Promise

internal class SignRecoveryMessagePromiseFunction : Function2<Array<Any?>, Promise, Unit> {
  override operator fun invoke(
    args: Array<Any?>,
    promise: Promise,
  ) {
    promise.resolve(AttendanceOperationIntegrity.signRecoveryMessage(args[0] as String))
  }
}
