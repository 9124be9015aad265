/*
 * Models one eGuide section read from JSON, with nested sub-sections, an icon, images and a team
 * list, and decides for each user whether it is visible. getAllSections walks the tree in
 * pre-order and keeps only sections that hasAccess allows, so a denied section hides its whole
 * subtree, even sub-sections the user could otherwise see.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.login.EGuideUserData

/**
 * An eGuide section
 */
class Section(
        id: Int,
        order: Int,
        @SerializedName("required_level") val requiredLevel: Int,
        @SerializedName("require_login") val requireLogin: Boolean = false,
        val color: String?,
        val text: String,
        val name: String,
        val slug: String,
        @SerializedName("sub_sections") val subSections: Array<Section>,
        val icon: SectionIcon?,
        val images: Array<SectionImage>,
        val teams: Array<BaseTeam> = arrayOf()
) : BaseModel(id, order) {

    /**
     * The no-argument form gives required level 1, no login requirement, no colour or icon, and
     * empty sub-section, image and team arrays.
     */
    constructor() : this(0, 0, 1, false, null, "", "", "", arrayOf(), null, arrayOf())

    override fun toString(): String {
        return name
    }

    val iconUrl: String?
        get() = icon?.icon

    /**
     * One list is passed down the recursion so every kept section lands in it. For example, an
     * open parent with one denied child returns just the parent.
     */
    fun getAllSections(userData: EGuideUserData = EGuideUserData(), toList: MutableList<Section>? = null): List<Section> {
        val useOutput = toList ?: mutableListOf()
        if(hasAccess(userData)) {
            useOutput.add(this)
            subSections.forEach { it.getAllSections(userData, useOutput) }
        }
        return useOutput
    }

    /**
     * An empty team list means the section is open to all teams.
     */
    private fun isAccessibleForTeams(userTeams: Set<Int>) = teamIds.isEmpty() || teamIds.intersect(userTeams).isNotEmpty()

    fun hasAccess(user: EGuideUserData): Boolean {
        // Superusers skip the login, level and team checks.
        if(user.superuser) return true
        val loginAccess = !requireLogin || user.authenticated
        val levelAccess = user.level >= requiredLevel
        if(loginAccess && levelAccess) {
            return isAccessibleForTeams(user.teams)
        }
        return false
    }

    val teamIds: Set<Int>
        get() = teams.map { it.id }.toSet()

}
