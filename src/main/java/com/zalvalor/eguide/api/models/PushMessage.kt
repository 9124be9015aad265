package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import java.util.Date

// type is defined by filled entries
const val LINK_TYPE_NONE = 0 // none of section, information or web_link are set
const val LINK_TYPE_SECTION = 1 // section is set
const val LINK_TYPE_INFORMATION = 2 // information is set
const val LINK_TYPE_WEB = 3 // web_link is set

class PushMessage(
        id: Int,
        order: Int,
        val created: Date,
        @SerializedName("information_slug") val informationSlug: String?,
        @SerializedName("section_slug") val sectionSlug: String?,
        @SerializedName("information_name") val informationName: String?,
        @SerializedName("section_name") val sectionName: String?,
        @SerializedName("eguide_slug") val eGuideSlug: String,
        val message: String,
        @SerializedName("web_link") val webLink: String?
) : BaseModel(id, order) {

    /**
     * No-argument constructor gives every field a non-null starting value; links are all null, so
     * the link type is LINK_TYPE_NONE.
     */
    constructor()
            : this(0, 0, Date(), null, null, null, null, "", "", null)

    // used to determine if there is a link
    // other entries are not guaranteed to be populated
    @Suppress("SENSELESS_NULL_IN_WHEN")
    fun getLinkType() =
            when(null) {
                // A section slug wins over everything else. Without it, an information slug gives
                // INFORMATION even when web_link is set, and a blank web_link counts as no link.
                sectionSlug -> if(informationSlug != null) LINK_TYPE_INFORMATION else if(!webLink.isNullOrBlank()) LINK_TYPE_WEB else LINK_TYPE_NONE
                else -> LINK_TYPE_SECTION
            }

    /**
     * True for section, information and web links alike.
     */
    fun hasLink() = getLinkType() != LINK_TYPE_NONE

    override fun toString(): String {
        return message
    }

}
