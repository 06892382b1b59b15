/*
 * Status and optional error message of one finished sync.
 */
package ro.talvarel.attendancecore

data class AttendanceSyncCompletionResult(
    val status: String,
    val errorMessage: String? = null,
)
