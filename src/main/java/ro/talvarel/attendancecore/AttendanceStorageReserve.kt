/*
 * Keeps a 16 MiB filler file in noBackupFilesDir that can be deleted to free room for essential
 * writes when storage is nearly full. ensureReserved creates the file when there is space for it,
 * and prepareForEssentialWrite deletes it under critical pressure. Each of these returns a State
 * snapshot. All instances share one companion lock, so creating and releasing the file never
 * overlap.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

internal class AttendanceStorageReserve(context: Context) {
    private val appContext = context.applicationContext
    private val reserveFile: File
        get() = File(appContext.noBackupFilesDir, RESERVE_FILE_NAME)

    internal data class State(
        val availableBytes: Long,
        val reserveBytes: Long,
        val reservePresent: Boolean,
        val reserveReleasedForEssentialWrite: Boolean = false,
    ) {
        // For example, 100 MiB free is below 256 MiB but not below 64 MiB, so the level is "low".
        val pressureLevel: String
            get() = when {
                availableBytes < CRITICAL_FREE_BYTES -> "critical"
                availableBytes < LOW_FREE_BYTES -> "low"
                else -> "healthy"
            }
    }

    fun ensureReserved(): State = synchronized(lock) {
        val available = availableBytes()
        val reserveSize = reserveSizeBytes()
        // A file of any other length, such as one left half-written, falls through and is
        // rewritten from the start because the stream truncates it.
        if (reserveFile.exists() && reserveFile.length() == reserveSize) {
            return@synchronized state(available)
        }
        // Only claim the reserve when enough space stays free afterwards.
        if (available < reserveSize + LOW_FREE_BYTES) {
            return@synchronized state(available)
        }
        try {
            reserveFile.parentFile?.mkdirs()
            FileOutputStream(reserveFile, false).use { output ->
                val chunk = ByteArray(min(CHUNK_SIZE_BYTES, reserveSize).toInt())
                var remaining = reserveSize
                while (remaining > 0L) {
                    val writeSize = min(chunk.size.toLong(), remaining).toInt()
                    output.write(chunk, 0, writeSize)
                    remaining -= writeSize
                }
                output.fd.sync()
            }
        } catch (@Suppress("TooGenericExceptionCaught") _: Throwable) {
            // A failed write removes the partial file, and the next call tries again.
            reserveFile.delete()
        }
        state(availableBytes())
    }

    fun prepareForEssentialWrite(): State = synchronized(lock) {
        val beforeRelease = availableBytes()
        var reserveReleased = false
        // The file is only released below 64 MiB free, and the flag records whether the delete
        // succeeded.
        if (beforeRelease < CRITICAL_FREE_BYTES && reserveFile.exists()) {
            reserveReleased = reserveFile.delete()
        }
        state(availableBytes(), reserveReleasedForEssentialWrite = reserveReleased)
    }

    fun shouldWriteNonEssentialData(): Boolean =
        availableBytes() >= LOW_FREE_BYTES

    fun currentState(): State = synchronized(lock) {
        state(availableBytes())
    }

    private fun state(
        available: Long,
        reserveReleasedForEssentialWrite: Boolean = false,
    ): State = State(
        availableBytes = available,
        reserveBytes = reserveFile.takeIf(File::exists)?.length() ?: 0L,
        reservePresent = reserveFile.exists(),
        reserveReleasedForEssentialWrite = reserveReleasedForEssentialWrite,
    )

    private fun availableBytes(): Long =
        availableBytesOverrideForTests?.invoke() ?: try {
            StatFs(appContext.filesDir.absolutePath).availableBytes
        } catch (@Suppress("TooGenericExceptionCaught") _: Throwable) {
            // When free space can't be read it counts as unlimited, which reports "healthy" and
            // allows non-essential writes.
            Long.MAX_VALUE
        }

    private fun reserveSizeBytes(): Long =
        reserveSizeBytesOverrideForTests ?: RESERVE_BYTES

    internal companion object {
        const val RESERVE_FILE_NAME = "attendance-essential-storage.reserve"
        const val RESERVE_BYTES = 16L * 1024L * 1024L
        const val LOW_FREE_BYTES = 256L * 1024L * 1024L
        const val CRITICAL_FREE_BYTES = 64L * 1024L * 1024L
        private const val CHUNK_SIZE_BYTES = 64L * 1024L
        private val lock = Any()

        @Volatile
        internal var availableBytesOverrideForTests: (() -> Long)? = null

        @Volatile
        internal var reserveSizeBytesOverrideForTests: Long? = null

        internal fun resetForTests(context: Context) {
            synchronized(lock) {
                availableBytesOverrideForTests = null
                reserveSizeBytesOverrideForTests = null
                File(context.applicationContext.noBackupFilesDir, RESERVE_FILE_NAME).delete()
            }
        }
    }
}
