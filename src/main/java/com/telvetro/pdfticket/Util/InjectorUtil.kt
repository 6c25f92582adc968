/*
 * Builds the files repository from the database singleton's files DAO, passing the application
 * context instead of the caller's.
 */
package com.telvetro.pdfticket.Util

import android.content.Context

import com.telvetro.pdfticket.Database.AppDatabase
import com.telvetro.pdfticket.Database.FilesRepository

object InjectorUtil {
    fun getFilesRepository(context: Context): FilesRepository {
        return FilesRepository.getInstance(
            AppDatabase.getInstance(context.applicationContext).filesDao()
        )
    }
}
