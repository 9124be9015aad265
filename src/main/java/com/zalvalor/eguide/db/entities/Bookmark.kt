/*
 * Room entity for one bookmarked section of an eGuide. The composite key of guide slug and section
 * slug allows only one row per section per guide.
 */
package com.zalvalor.eguide.db.entities

import androidx.room.Entity
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section

@Entity(primaryKeys = ["eGuideSlug", "sectionSlug"])
data class Bookmark(
    var eGuideSlug: String = "",
    var sectionSlug: String = "",
    var sectionName: String = ""
) {
    constructor(eGuide: BaseEGuide, section: Section) : this(
        eGuide.slug,
        section.slug,
        section.name
    )

    /**
     * Only the section name is returned, without either slug.
     */
    override fun toString() = sectionName
}
