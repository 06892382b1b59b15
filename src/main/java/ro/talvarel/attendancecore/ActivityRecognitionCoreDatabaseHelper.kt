/*
 * Opens the activity-recognition SQLite database through one helper per process. getInstance
 * builds the helper lazily on the application context. Each writable or readable open first checks
 * that no corrupt-file move is pending for the database's path. Creating, upgrading and
 * downgrading the schema are handed to ActivityRecognitionCoreMigrations, with LATEST_VERSION as
 * the target.
 */
package ro.talvarel.attendancecore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The activity-recognition database, in its own file because it keeps its own user_version. Like
 * AttendanceCoreDatabaseHelper, a corrupt file is moved aside rather than deleted, and opening is
 * refused while such a move is unfinished.
 */
class ActivityRecognitionCoreDatabaseHelper private constructor(
  context: Context,
) : SQLiteOpenHelper(
  context,
  DB_NAME,
  null,
  ActivityRecognitionCoreMigrations.LATEST_VERSION,
  AttendanceCoreCorruptionHandler(context),
) {
  private val appContext: Context = context.applicationContext

  override fun getWritableDatabase(): SQLiteDatabase {
    AttendanceCoreCorruptionHandler.requireCompletedRelocation(appContext, appContext.getDatabasePath(DB_NAME).absolutePath)
    return super.getWritableDatabase()
  }

  override fun getReadableDatabase(): SQLiteDatabase {
    AttendanceCoreCorruptionHandler.requireCompletedRelocation(appContext, appContext.getDatabasePath(DB_NAME).absolutePath)
    return super.getReadableDatabase()
  }

  override fun onConfigure(db: SQLiteDatabase) {
    super.onConfigure(db)
    // This runs on every connection open, before onCreate, onUpgrade or onDowngrade, so WAL and
    // full syncing apply to migrations as well.
    db.enableWriteAheadLogging()
    db.execSQL("PRAGMA synchronous = FULL")
  }

  override fun onCreate(db: SQLiteDatabase) {
    ActivityRecognitionCoreMigrations.createLatestSchema(db)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    ActivityRecognitionCoreMigrations.migrate(db, oldVersion, newVersion)
  }

  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    ActivityRecognitionCoreMigrations.handleDowngrade(db, oldVersion, newVersion)
  }

  companion object {
    const val DB_NAME = "activity_recognition_core_v1.db"

    @Volatile
    private var instance: ActivityRecognitionCoreDatabaseHelper? = null

    fun getInstance(context: Context): ActivityRecognitionCoreDatabaseHelper =
      instance ?: synchronized(this) {
        instance ?: ActivityRecognitionCoreDatabaseHelper(context.applicationContext).also { instance = it }
      }
  }
}
