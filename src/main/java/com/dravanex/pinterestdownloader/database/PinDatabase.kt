/*
 * Provides one process-wide Room database holding the History table, built lazily on the first
 * request and used through historyDao.
 */
package com.dravanex.pinterestdownloader.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dravanex.pinterestdownloader.dao.HistoryDao
import com.dravanex.pinterestdownloader.entity.History

@Database(entities = [History::class], version = 1, exportSchema = false)
abstract class PinDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile
        private var INSTANCE: PinDatabase? = null

        fun getInstance(context: Context): PinDatabase? {
            if (INSTANCE == null) {
                synchronized(PinDatabase::class) {
                    if (INSTANCE == null) {
                        // The application context is used so the long-lived singleton keeps no
                        // reference to an Activity.
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            PinDatabase::class.java,
                            "pin_database"
                        ).build()
                    }
                }
            }
            return INSTANCE
        }
    }
}
