package com.telvetro.pdfticket.Database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity
 */

@Entity
data class Files (
    @PrimaryKey
    @ColumnInfo(name="uri")
    var uri: String,

    @ColumnInfo(name = "title") var title: String?,
    @ColumnInfo(name = "favorite") var favorite: Int?,
    @ColumnInfo(name = "archived") var archived: Int?
)
