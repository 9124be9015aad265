/*
 * Room database holding the bookmark and downloaded-content tables, with one DAO accessor for
 * each.
 */
package com.zalvalor.eguide.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.db.entities.DownloadedContent

/**
 * Databases at version 1 reach version 2 through MIGRATION_1_2.
 */
@Database(entities = [Bookmark::class, DownloadedContent::class], version = 2)
abstract class MegDatabase : RoomDatabase(){
    abstract fun getBookmarkDao() : BookmarkDao
    abstract  fun getDownloadedContentDao(): DownloadedContentDao
}
