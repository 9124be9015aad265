/*
 * Login result holding the user's guide slugs and teams.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val username: String,
    @SerializedName("api_key")
    val legacyApiKey: String?,
    @SerializedName("token")
    val apiToken: String?,
    @SerializedName("eguide_slugs")
    val eguideSlugs: Set<String>,
    val teams: Array<Team>
) {

    /**
     * Duplicate team ids collapse into one set entry.
     */
    fun getTeamIds(): Set<Int> = teams.map { it.id }.toSet()

    /**
     * Prefers the legacy key and needs at least one of the two to be present.
     */
    fun getAccessToken(): String = legacyApiKey ?: apiToken!!
}
