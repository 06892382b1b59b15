package ro.talvarel.attendancecore

/**
 * Returns the signRecoveryMessage result directly, with no conversion.
 */
internal class AsyncFunction76 : (Array<Any?>) -> Any? {
  override operator fun invoke(args: Array<Any?>): Any? {
    // Throws if the array is empty or the first element is null or not a String.
    val p0 = args[0] as String
    return AttendanceOperationIntegrity.signRecoveryMessage(p0)
  }
}
