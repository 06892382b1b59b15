/*
 * Handles database corruption by renaming the database file and its side files aside rather than
 * deleting them. It closes the handle, picks a timestamp no earlier quarantine has used, and
 * commits the quarantine state to preferences before any file moves. Each file is then renamed to
 * <path>.corrupt.<stamp><suffix>. A failed rename rolls the earlier ones back and leaves the
 * incomplete flag set, while full success clears it. Shared keys describe the most recent
 * quarantine and per-path keys track each database. The helper calls requireCompletedRelocation
 * before every open, so an unfinished move blocks the open.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import java.io.File

/**
 * Preserve a corrupt database instead of deleting evidence.
 *
 * The handler does not back up or destroy database bytes: it moves
 * the database file and its WAL/SHM/journal files aside under a
 * unique, timestamped `.corrupt.<stamp>` name.
 */
class AttendanceCoreCorruptionHandler(context: Context) : DatabaseErrorHandler {
    private val appContext = context.applicationContext

    override fun onCorruption(db: SQLiteDatabase) {
        // The path is read before closing, since the handle is closed on the next line.
        val databasePath = runCatching { db.path }.getOrNull()
        runCatching { if (db.isOpen) db.close() }
        // An in-memory or unnamed database has no files to move.
        if (databasePath.isNullOrBlank() || databasePath == ":memory:") return
        try {
            val preferences = appContext.getSharedPreferences(QUARANTINE_PREFS, Context.MODE_PRIVATE)
            // If this path already has an unfinished relocation, its files are left as they are
            // and the open gate keeps refusing.
            if (preferences.relocationIncomplete(databasePath)) return
            // The main file ("") comes last, so the side files move first and the reversed
            // rollback restores the main file last.
            val suffixes = listOf("-wal", "-shm", "-journal", "")
            // The stamp is bumped until no suffix collides; for example, if db.corrupt.1000-wal
            // exists, 1001 is tried next.
            var stamp = System.currentTimeMillis()
            while (suffixes.any { File(databasePath + ".corrupt." + stamp + it).exists() }) {
                stamp += 1L
            }
            val editor = preferences.edit()
            val previousPath = preferences.getString(KEY_LAST_QUARANTINE_PATH, null)
            // The shared keys are about to point at this path, so a previous path's unfinished
            // state is first copied into its own per-path keys.
            if (
                preferences.getBoolean(KEY_RELOCATION_INCOMPLETE, false) &&
                !previousPath.isNullOrBlank()
            ) {
                // Keep the previous path's incomplete marker and stamp before
                // the current database takes over the shared keys.
                editor
                    .putBoolean(incompleteKey(previousPath), true)
                    .putLong(
                        stampKey(previousPath),
                        preferences.getLong(KEY_LAST_QUARANTINE_AT, 0L),
                    )
            }
            // commit is synchronous, so the incomplete markers are on disk before any file is
            // renamed. If the commit fails, nothing is moved.
            val marked = editor
                .putLong(KEY_LAST_QUARANTINE_AT, stamp)
                .putString(KEY_LAST_QUARANTINE_PATH, databasePath)
                .putBoolean(KEY_LAST_QUARANTINE_PRESERVED, true)
                .putInt(KEY_QUARANTINE_COUNT, preferences.getInt(KEY_QUARANTINE_COUNT, 0) + 1)
                .putBoolean(KEY_SURFACED, false)
                .putBoolean("salvaged", false)
                .putBoolean(KEY_RELOCATION_INCOMPLETE, true)
                .putBoolean(incompleteKey(databasePath), true)
                .putLong(stampKey(databasePath), stamp)
                .commit()
            if (!marked) return
            val moves = mutableListOf<Pair<File, File>>()
            var failed = false
            for (suffix in suffixes) {
                val original = File(databasePath + suffix)
                // A side file that does not exist, such as a journal when WAL is used, is skipped
                // without counting as a failure.
                if (!original.exists()) continue
                val quarantined = File("$databasePath.corrupt.$stamp$suffix")
                val moved = runCatching {
                    // An existing target is never overwritten, and renameTo reports failure as
                    // false rather than throwing.
                    !quarantined.exists() && original.renameTo(quarantined)
                }.getOrDefault(false)
                if (moved) {
                    moves += original to quarantined
                } else {
                    failed = true
                    break
                }
            }
            if (failed) {
                // Promotion is all-or-nothing. Reverse every file that already moved
                // so the original set stays intact; the incomplete marker stays set,
                // so the helper refuses to reopen the database.
                for ((original, quarantined) in moves.asReversed()) {
                    runCatching {
                        // A file is restored only if nothing has since appeared at the original
                        // path.
                        if (!original.exists()) quarantined.renameTo(original)
                    }
                }
                return
            }
            // The per-path flag is always cleared. The shared flag is cleared only if this path is
            // still the one recorded as most recent.
            preferences.edit()
                .putBoolean(incompleteKey(databasePath), false)
                .also { incomplete ->
                    if (preferences.getString(KEY_LAST_QUARANTINE_PATH, null) == databasePath) {
                        incomplete.putBoolean(KEY_RELOCATION_INCOMPLETE, false)
                    }
                }
                .commit()
        } catch (_: Throwable) {
        }
    }

    companion object {
        const val QUARANTINE_PREFS = "attendance_core_db_quarantine"
        const val KEY_LAST_QUARANTINE_AT = "lastQuarantineAt"
        const val KEY_LAST_QUARANTINE_PATH = "lastQuarantinePath"
        const val KEY_LAST_QUARANTINE_PRESERVED = "bytesPreserved"
        const val KEY_SURFACED = "surfaced"
        const val KEY_QUARANTINE_COUNT = "quarantineCount"
        const val KEY_RELOCATION_INCOMPLETE = "relocationIncomplete"

        /**
         * The full path is part of the key, so each database file has its own flag and stamp.
         */
        private fun incompleteKey(databasePath: String): String =
            "relocationIncomplete:$databasePath"

        private fun stampKey(databasePath: String): String =
            "lastQuarantineAt:$databasePath"

        /**
         * && binds tighter than ||, so this reads: per-path flag, or (shared flag and the last
         * path equals this path).
         */
        private fun SharedPreferences.relocationIncomplete(databasePath: String): Boolean =
            getBoolean(incompleteKey(databasePath), false) ||
                getBoolean(KEY_RELOCATION_INCOMPLETE, false) &&
                getString(KEY_LAST_QUARANTINE_PATH, null) == databasePath

        /**
         * Refuse to open a database while the current database's corruption
         * handler has not finished moving files. SQLiteOpenHelper may otherwise
         * create a fresh file at the original path.
         */
        internal fun requireCompletedRelocation(context: Context, databasePath: String) {
            val preferences = context.applicationContext
                .getSharedPreferences(QUARANTINE_PREFS, Context.MODE_PRIVATE)
            if (preferences.relocationIncomplete(databasePath)) {
                throw SQLiteDatabaseCorruptException(
                    "Native attendance database recovery required; original files are retained",
                )
            }
        }
    }
}
