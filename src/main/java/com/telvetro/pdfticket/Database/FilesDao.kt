/*
 * Room queries over the files table: LiveData readers for lists that are observed, plain readers
 * for one-off reads, and updates that change one column of the row with a matching uri.
 */
package com.telvetro.pdfticket.Database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 *
 * DAO
 */
@Dao
interface FilesDao {

    /**
     * Nulls in favorite sort first, and rows with equal values keep no fixed order.
     */
    @Query("select * from files order by favorite asc")
    fun getAll() : LiveData<List<Files>>

    /**
     * A duplicate uri keeps the stored row: a file imported again only replaces its copy.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(vararg files: Files)

    @Delete
    fun delete(data: Files)

    @Query("update files set archived=:value where uri = :uri")
    fun changeArchivedStatus(value: Int, uri: String)

    @Query("update files set favorite=:value where uri = :uri")
    fun changeFavoriteStatus(value: Int, uri: String)


    /**
     * Reads the favorite column of the matching row and returns it as a Boolean.
     */
    @Query("select favorite from files where uri = :uri")
    fun gotUnarchived(uri: String) : Boolean

    @Query("select * from files order by favorite asc")
    fun getAllOne() : List<Files>

    /**
     * Returns null when no row has this uri.
     */
    @Query("select * from files where uri=:value")
    fun getItem(value: String): Files?

    @Query("SELECT * FROM files A inner join favoriteposition B on A.uri = B.uri order by B.rowid asc")
    fun getOrderedFavorites(): LiveData<List<Files>>

    /**
     * Leaves out rows whose favorite is null or any value other than 1.
     */
    @Query("SELECT * FROM Files where favorite=1")
    fun getFavoritesOnce(): List<Files>

    @Query("delete from files where uri=:value")
    fun deleteWithURI(value: String)

    @Query("update files set title=:new_name where uri=:uri")
    fun rename(new_name: String, uri: String)

    @Query("select * from files where archived=1 order by favorite asc")
    fun getArchived() : LiveData<List<Files>>


}
