/*
 * Exception carrying the reason code whenever verification holds activation.
 */
package ro.talvarel.attendancecore

internal class NativeStorageVerificationHold(val reason: String) : IllegalStateException(reason)
