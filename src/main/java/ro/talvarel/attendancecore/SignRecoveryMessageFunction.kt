/*
 * Casts the first argument to String, passes it to
 * AttendanceOperationIntegrity.signRecoveryMessage and returns that result; an empty array or a
 * null or non-String first argument makes this throw.
 */
package ro.talvarel.attendancecore

internal class SignRecoveryMessageFunction : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? {
    return AttendanceOperationIntegrity.signRecoveryMessage(args[0] as String)
  }
}
