/*
 * Builds the same files-db Room database that AppDatabase.getInstance builds, from a given
 * context.
 */
package com.telvetro.pdfticket.Database

import android.content.Context
import androidx.room.Room

fun provideDatabase(context: Context): AppDatabase {
    return Room.databaseBuilder(
        context,
        AppDatabase::class.java, "files-db"
    ).build()
}
