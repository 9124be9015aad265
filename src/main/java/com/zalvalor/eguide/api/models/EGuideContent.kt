/*
 * Models a guide's content, read from JSON with Gson name mappings, as a tree of sections plus
 * information pages, disclaimers and optional push settings. getSectionParents walks the tree
 * depth-first and records the path it took, and the color and icon lookups use that path to
 * inherit the nearest ancestor's value.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.login.EGuideUserData
import com.zalvalor.eguide.utils.parseColor

class EGuideContent(
    id: Int, order: Int, loginRequired: Boolean, name: String, slug: String,
    val introduction: String, homeBannerImage: String?, actionBarLogo: String?, trackingId: String?,
    actionBarColorString: String?, appIcon: String?,
    @SerializedName("column_count")
    val columnCount: Int?,
    iconShape: String = ICON_SHAPE_CIRCLE,
    @SerializedName("iconset")
    val iconSetName: String = SectionIcon.ICONSET_TINT,
    val sections: Array<Section>,
    @SerializedName("information")
    val informations: Array<Information>,
    val disclaimers: Array<Disclaimer>,
    @SerializedName("push_notification")
    val pushNotifications: PushConfig?

) : BaseEGuide(
    id, order, loginRequired, name, slug, homeBannerImage, actionBarLogo, actionBarColorString,
    appIcon, trackingId, iconShape
) {

    companion object {
        const val ICON_SHAPE_CIRCLE = "Circle"
        const val ICON_SHAPE_LARGE_SQUARE = "LargeSquare"
        const val ICON_SHAPE_SQUARE = "Square"
        const val ICON_SHAPE_TILE = "Tile"
    }

    /**
     * Empty defaults: with no sections, lookups find nothing and getTermsAndConditions returns
     * null.
     */
    internal constructor() : this(
        0, 0, false, "", "", "", null, null, null, null, null, null,
        ICON_SHAPE_CIRCLE, SectionIcon.ICONSET_TINT, arrayOf(), arrayOf(), arrayOf(), null)

    /**
     * Every top-level section adds into one shared list, in array order.
     */
    fun getAllSections(userData: EGuideUserData = EGuideUserData()): List<Section> {
        val sections = mutableListOf<Section>()
        this.sections.forEach { it.getAllSections(userData, sections) }
        return sections
    }

    /**
     * Uses a superuser so sections hidden from this user are still found by slug.
     */
    fun getSection(slug: String): Section? =
        getAllSections(EGuideUserData(superuser = true)).find { it.slug == slug }

    /**
     * searchSection appends child-to-root, so the result is a reversed view, root first: for C
     * under B under A with includeChild, [C, B, A] becomes [A, B, C]. Empty if the target is
     * absent.
     */
    fun getSectionParents(child: Section, includeChild: Boolean = true): List<Section> {
        val parents = ArrayList<Section>()
        for (section in sections) {
            if (searchSection(child, includeChild, parents, section)) break
        }
        return parents.asReversed()
    }

    /**
     * Searches the tree for the target. If found, returns true. Also populates a list with the
     * nodes leading to it.
     */
    private fun searchSection(target: Section, includeChild: Boolean, path: ArrayList<Section>, current: Section): Boolean {
        // Found the section we're looking for
        if (current == target) {
            if (includeChild) path.add(current)
            return true
        }

        // Iterate through all the subsections looking for the target
        for (subsection in current.subSections) {
            if (searchSection(target, includeChild, path, subsection)) {
                // Only nodes on the found path are appended, each after its descendant returns
                // true.
                path.add(current)
                return true
            }
        }

        // Couldn't find the target down this branch
        return false
    }

    /**
     * Parents exclude the section and run root first, so lastOrNull picks the closest ancestor
     * whose color parses; null if none does.
     */
    fun findSectionColor(section: Section): Int? {
        return section.color?.parseColor() ?: getSectionParents(section, false)
            .lastOrNull { it.color?.parseColor() != null }?.color?.parseColor()
    }

    /**
     * Same closest-ancestor fallback as for color.
     */
    fun findSectionIcon(section: Section): SectionIcon? =
        section.icon ?: getSectionParents(section, false).lastOrNull{ it.icon != null }?.icon

    /**
     * The first Android disclaimer wins at once; otherwise the last all-platforms one, since later
     * matches overwrite tac.
     */
    fun getTermsAndConditions(): Disclaimer? {
        var tac: Disclaimer? = null
        disclaimers.forEach {
            if (it.platform.slug == Platform.PLATFORM_ALL) tac = it
            else if (it.platform.slug == Platform.PLATFORM_ANDROID) return it
        }
        return tac
    }

    /**
     * Throws NoSuchElementException when no slug matches, unlike getSection.
     */
    fun getInformation(slug: String): Information = informations.first { it.slug == slug }

    fun isPushEnabled(): Boolean = pushNotifications != null

}
