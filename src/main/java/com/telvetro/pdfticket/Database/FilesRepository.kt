/*
 * Shares one repository over FilesDao. Writes are suspend functions that run the DAO call on
 * Dispatchers.IO. Queries return the DAO's LiveData, while the one-off reads run on the caller's
 * thread. The first DAO passed to getInstance is the one kept.
 */
package com.telvetro.pdfticket.Database

import androidx.lifecycle.LiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 *
 * Repository
 */

class FilesRepository private constructor(private val filesDao: FilesDao) {


    // Interaction
    suspend fun insert(file: Files) {

        // Moving to the IO dispatcher keeps this work off the main thread, where Room rejects
        // queries by default.
        withContext(Dispatchers.IO){
            filesDao.insertAll(file)
        }
    }

    suspend fun removeFile(file: Files){
        withContext(Dispatchers.IO) {
            filesDao.delete(file)
        }
    }

    suspend fun changeArchivedStatus(value: Int,uriID:String){
        withContext(Dispatchers.IO) {
            filesDao.changeArchivedStatus(value,uriID)
        }
    }

    suspend fun changeFavoriteStatus(value: Int,uriID:String){
        withContext(Dispatchers.IO) {
            filesDao.changeFavoriteStatus(value,uriID)
        }
    }

    suspend fun deleteWithUri(uriID: String)
    {
        withContext(Dispatchers.IO) {
            filesDao.deleteWithURI(uriID)
        }
    }


    suspend fun rename(uriID: String,name:String)
    {
        withContext(Dispatchers.IO) {
            // The DAO takes the new name first and the uri second, the reverse of this method's
            // parameters.
            filesDao.rename(name,uriID)
        }
    }


    // DATA QUERY

     fun getAll() : LiveData<List<Files>>
    {
        return filesDao.getAll()
    }
    fun getOrderedFavorites() : LiveData<List<Files>>
    {
        return filesDao.getOrderedFavorites()
    }

    fun getArchived() : LiveData<List<Files>>
    {
        return filesDao.getArchived()
    }


    /**
     * Runs on the caller's thread, so call it off the main thread.
     */
    fun getFavoritesOnce() : List<Files>
    {
        return filesDao.getFavoritesOnce()
    }


    fun getItem(uriID: String) : Files?
    {
        return filesDao.getItem(uriID)
    }


    // Singleton
    companion object {

        @Volatile private var instance: FilesRepository?=null

        fun getInstance(filesDao: FilesDao) : FilesRepository =

            instance ?: synchronized(this)
            {
                // Checking again inside the lock stops two threads that both saw null from
                // building two repositories.
                instance ?: FilesRepository(filesDao).also{instance = it}
            }

    }


}
