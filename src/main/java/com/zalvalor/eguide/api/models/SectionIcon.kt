package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

/***
 * An icon to display next to a section in the list
 */
class SectionIcon(
        id: Int,
        order: Int,
        val name: String,
        @SerializedName("iconset") val iconSetName: String = ICONSET_TINT,
        val icon: String
) : BaseModel(id, order) {

    companion object {
        const val ICONSET_TINT = "white" // tintable, white only pictures
        const val ICONSET_FULL_COLOR = "fullcolour" // full color images
    }

    /**
     * Uses the default iconset, so a blank icon counts as tintable.
     */
    constructor() : this(0, 0, "", icon = "")

    override fun toString(): String {
        return name
    }

    /**
     * Exact, case-sensitive match. Any other iconset value, not only ICONSET_FULL_COLOR, is
     * treated as not tintable.
     */
    fun isTintable() = iconSetName == ICONSET_TINT

}
