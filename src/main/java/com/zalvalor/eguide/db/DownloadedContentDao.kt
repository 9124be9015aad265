/*
 * Room data access that records downloaded files per eGuide. It reports which eGuides have
 * downloads, which of their files are third-party assets, and their total size.
 */
package com.zalvalor.eguide.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zalvalor.eguide.db.entities.DownloadedContent

@Dao
interface DownloadedContentDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addContent(content: DownloadedContent)

    @Delete
    fun removeContent(content: DownloadedContent)

    @Query("SELECT DISTINCT eGuideSlug FROM downloadedcontent")
    fun getDownloadedEGuideSlugs() : Array<String>

    /**
     * Matches paths that start with the slug followed by /assets/thirdPartyContent/. For example,
     * slug abc matches abc/assets/thirdPartyContent/logo.png.
     */
    @Query("SELECT * FROM DownloadedContent where eGuideSlug = :eGuideSlug AND path LIKE :eGuideSlug || '/assets/thirdPartyContent/%'")
    fun getEGuideUniqueContent(eGuideSlug: String) : Array<DownloadedContent>

    /**
     * SUM over zero rows is NULL, so ifnull returns 0 for an eGuide with nothing downloaded.
     */
    @Query("select ifnull(sum(size), 0) from downloadedcontent where eGuideSlug = :eGuideSlug")
    fun getDownloadedSize(eGuideSlug: String) : Int
}
