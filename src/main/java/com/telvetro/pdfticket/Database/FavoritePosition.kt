/*
 * A Room row naming one favorite by its uri, which is its key.
 */
package com.telvetro.pdfticket.Database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class FavoritePosition (
    @PrimaryKey
    @ColumnInfo(name = "uri")
    var uri: String)
