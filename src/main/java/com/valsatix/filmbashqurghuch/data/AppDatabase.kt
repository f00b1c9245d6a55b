/*
 * Room database over the films and channels tables. get hands out one lazily built instance for
 * the whole process.
 */
package com.valsatix.filmbashqurghuch.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Film::class, Channel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun filmDao(): FilmDao
    abstract fun channelDao(): ChannelDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /** One database per process, built from the application context. */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again inside the lock, so two threads that both saw null build only one
            // instance; @Volatile makes the stored instance visible to every thread.
            instance ?: Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, "filmbashqurghuch.db"
            ).build().also { instance = it }
        }
    }
}
