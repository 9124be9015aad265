/*
 * Room entity for one downloaded file of an eGuide, recording its source URL and size. It is keyed
 * by guide slug plus path and indexed on guide slug.
 */
package com.zalvalor.eguide.db.entities

import androidx.room.Entity
import androidx.room.Index
import java.io.File

@Entity(primaryKeys = ["eGuideSlug", "path"], indices = [Index("eGuideSlug")])
data class DownloadedContent(
    var eGuideSlug: String = "",
    var path: String = "",
    var url: String = "",
    var size: Int = 0
) {
    /**
     * Only the File's path string is stored, so equal paths produce the same key.
     */
    constructor(eGuideSlug: String, path: File, url: String, size: Int) : this(
        eGuideSlug,
        path.path,
        url,
        size
    )

    override fun toString() = "$path ($eGuideSlug)"
}
