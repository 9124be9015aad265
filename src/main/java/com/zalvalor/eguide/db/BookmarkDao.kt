/*
 * Room data access for bookmarks, which are identified by an eGuide slug plus a section slug.
 */
package com.zalvalor.eguide.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalvalor.eguide.db.entities.Bookmark

@Dao
interface BookmarkDao {

    /**
     * IGNORE turns adding an already stored bookmark into a no-op instead of an error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addBookmark(bookmark: Bookmark)

    @Delete
    fun removeBookmark(bookmark: Bookmark)

    /**
     * Returns null when that eGuide has no bookmark for the section.
     */
    @Query("SELECT * FROM bookmark WHERE eGuideSlug = :eGuideSlug AND sectionSlug = :sectionSlug ")
    fun getBookmark(eGuideSlug: String, sectionSlug: String): Bookmark?

    /**
     * Method for retrieving the bookmarks for a given eGuide by the slug
     */
    @Query("SELECT * FROM bookmark WHERE eGuideSlug = :slug ORDER BY sectionSlug")
    fun getBookmarks(slug: String): Array<Bookmark>
}
