/*
 * Declares the Room database holding the three chat tables and hands out one instance, built on
 * first use.
 */
package pe.midanex.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedConversationEntity::class,
        CachedMessageEntity::class,
        OutboxEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    companion object {
        @Volatile
        private var instance: ChatDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the database exists, and
         * the second check stops two threads building it twice. Using the application context
         * keeps an Activity from being held.
         */
        fun get(context: Context): ChatDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ChatDatabase::class.java,
                    "maki_chat.db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
