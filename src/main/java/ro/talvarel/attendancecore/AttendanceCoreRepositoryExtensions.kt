/*
 * Reads Cursor columns by name, returning null when the column is missing or holds SQL NULL, and
 * checks whether a Location is mocked, reporting false if that check throws.
 */
package ro.talvarel.attendancecore

import android.database.Cursor
import android.location.Location

import androidx.core.location.LocationCompat

internal fun Location.isFromMockProviderCompat(): Boolean =
    runCatching { LocationCompat.isMock(this) }.getOrDefault(false)

internal fun Cursor.getStringOrNull(columnName: String): String? {
    // getColumnIndex gives -1 for an unknown name, so index >= 0 guards every read below.
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getString(index) else null
}

internal fun Cursor.getLongOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getLong(index) else null
}

internal fun Cursor.getDoubleOrNull(columnName: String): Double? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getDouble(index) else null
}
