/*
 * Declares the Room database that stores the Files and FavoritePosition tables, and hands out one
 * DAO for each table.
 */
package com.telvetro.pdfticket.Database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Changing either entity's columns means raising the version, and Room then needs a migration for
 * existing installs.
 */
@Database(entities = [Files::class, FavoritePosition::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun filesDao(): FilesDao
    abstract fun favoriteDao(): FavoritePositionDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            Room.databaseBuilder(
                context,
                AppDatabase::class.java, "files-db"
            ).build()
    }


}
