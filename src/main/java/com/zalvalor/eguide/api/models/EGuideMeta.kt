/*
 * Describes a guide version's metadata; the maximum Int version number marks a draft, and user
 * levels top out at nine.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class EGuideMeta(
    val url: String,
    @SerializedName("version_number")
    val versionNumber: Int,
    @SerializedName("user_level")
    val userLevel: Int,
    val changelog: String
) {

    fun isDraft(): Boolean = versionNumber == VERSION_DRAFT

}

const val VERSION_DRAFT: Int = Int.MAX_VALUE

const val USER_LEVEL_MAX = 9
