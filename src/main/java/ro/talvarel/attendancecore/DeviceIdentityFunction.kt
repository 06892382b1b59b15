/*
 * Ignores its argument array and returns the result of
 * AttendanceOperationIntegrity.deviceIdentity().
 */
package ro.talvarel.attendancecore

internal class DeviceIdentityFunction : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? = AttendanceOperationIntegrity.deviceIdentity()
}
