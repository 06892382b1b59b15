/*
 * Opens the attendance SQLite database through a process-wide singleton with the corruption
 * handler attached. Both open calls first check that no corruption relocation is unfinished. Each
 * connection is set to WAL with full sync, schema creation, upgrade and downgrade are delegated to
 * AttendanceCoreMigrations, and two event-log indexes are ensured on every open.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AttendanceCoreDatabaseHelper(
    context: Context,
) : SQLiteOpenHelper(
    context,
    DB_NAME,
    null,
    DB_VERSION,
    AttendanceCoreCorruptionHandler(context),
) {
    /**
     * The application context is kept so the helper holds no reference to a shorter-lived context.
     */
    private val appContext: Context = context.applicationContext

    override fun getWritableDatabase(): SQLiteDatabase {
        // The check runs before super, so an unfinished relocation throws instead of letting
        // SQLiteOpenHelper create a fresh file at the original path.
        AttendanceCoreCorruptionHandler.requireCompletedRelocation(
            appContext,
            appContext.getDatabasePath(DB_NAME).absolutePath,
        )
        return super.getWritableDatabase()
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        AttendanceCoreCorruptionHandler.requireCompletedRelocation(
            appContext,
            appContext.getDatabasePath(DB_NAME).absolutePath,
        )
        return super.getReadableDatabase()
    }

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // onConfigure runs before onCreate, onUpgrade and onOpen. WAL adds the -wal and -shm files
        // that the corruption handler also moves.
        db.enableWriteAheadLogging()
        db.execSQL("PRAGMA synchronous = FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        AttendanceCoreMigrations.createLatestSchema(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Index creation failures are ignored so the open still succeeds, and IF NOT EXISTS makes
        // repeated opens cheap.
        runCatching {
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS idx_attendance_event_log_created
                    ON attendance_event_log(created_at ASC);
                """.trimIndent(),
            )
            // The time key is the first non-null of committed_at, decided_at, started_at and
            // created_at. For example, a row with only started_at and created_at sorts by
            // started_at.
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS idx_attendance_event_log_company_type_time
                    ON attendance_event_log(
                        company_id,
                        event_type,
                        COALESCE(committed_at, decided_at, started_at, created_at) DESC,
                        created_at DESC
                    );
                """.trimIndent(),
            )
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Equal versions skip the migration call.
        if (oldVersion == newVersion) return
        AttendanceCoreMigrations.migrate(
            db = db,
            oldVersion = oldVersion,
            newVersion = newVersion,
        )
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion == newVersion) return
        AttendanceCoreMigrations.handleDowngrade(
            db = db,
            oldVersion = oldVersion,
            newVersion = newVersion,
        )
    }

    companion object {
        const val DB_NAME = "attendance_core_v1.db"
        /**
         * Raising this number makes existing databases go through onUpgrade.
         */
        const val DB_VERSION = 21

        @Volatile
        private var instance: AttendanceCoreDatabaseHelper? = null

        fun getInstance(context: Context): AttendanceCoreDatabaseHelper {
            // Double-checked locking: the volatile read avoids the lock once the instance is set.
            return instance ?: synchronized(this) {
                // The first caller creates the instance, and later callers get it back whatever
                // context they pass.
                instance ?: AttendanceCoreDatabaseHelper(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Closes and drops the singleton, then deletes the database file along with its side files
         * through Context.deleteDatabase, so the next getInstance starts empty.
         */
        internal fun resetInstanceForTests(context: Context) {
            synchronized(this) {
                instance?.close()
                instance = null
                context.applicationContext.deleteDatabase(DB_NAME)
                // Reset the process-wide storage reserve test hooks before the
                // next test opens a fresh helper.
                AttendanceStorageReserve.resetForTests(context)
                AttendanceStorageReserve.availableBytesOverrideForTests = { Long.MAX_VALUE }
                AttendanceStorageReserve.reserveSizeBytesOverrideForTests = 4096L
            }
        }
    }
}
