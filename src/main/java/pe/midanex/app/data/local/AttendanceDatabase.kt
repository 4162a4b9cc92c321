/*
 * Declares the single-table Room database for offline scans and hands out one shared instance per
 * process.
 */
package pe.midanex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingScanEntity::class], version = 1, exportSchema = false)
abstract class AttendanceDatabase : RoomDatabase() {
    abstract fun attendanceDao(): AttendanceDao

    companion object {
        @Volatile private var instance: AttendanceDatabase? = null

        /**
         * The second null check inside the lock stops two racing threads from each building a
         * database.
         */
        fun get(context: Context): AttendanceDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AttendanceDatabase::class.java,
                    "maki_attendance.db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
