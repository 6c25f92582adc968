/*
 * Adds and removes favorite uris, and lists them in alphabetical order.
 */
package com.telvetro.pdfticket.Database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FavoritePositionDao {

    /**
     * With no conflict strategy set, inserting a uri that is already present fails on the primary
     * key.
     */
    @Insert
    fun insert(data: FavoritePosition)

    @Delete
    fun delete(fp: FavoritePosition)


    @Query("select uri from favoriteposition order by uri asc")
    fun getOrder() : List<String>
}
