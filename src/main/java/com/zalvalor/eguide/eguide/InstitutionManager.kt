/*
 * Tracks which institution group the user has chosen, combining a private "institution"
 * preferences file with slugs fixed in BuildConfig. A build with exactly one hardcoded slug counts
 * as already selected and supplies that slug as the default. When no slug is stored and no
 * hardcoded default applies, all eGuides are shown.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.BuildConfig
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.getOnlyItem

class InstitutionManager(context: Context) {
    val PREF_INSTITUTION_GROUP_SLUG = "institution-group-slug"
    val PREF_INSTITUTION_GROUP_SELECTED = "institution-group-selected"
    val sharedPreferences: SharedPreferences = context.getSharedPreferences("institution", Context.MODE_PRIVATE)
    val hardcodedInstitutionGroupSlugs: Set<String>? = BuildConfig.INSTITUTION_GROUP_SLUGS?.toSet()

    fun isInstitutionGroupSelected(): Boolean {
        val selectedByPreference = sharedPreferences.getBoolean(PREF_INSTITUTION_GROUP_SELECTED, false)
        // Exactly one hardcoded slug counts as a selection even when nothing is stored, while zero
        // or several slugs do not.
        val selectedByBuildConfig = this.hardcodedInstitutionGroupSlugs?.size == 1
        return selectedByPreference or selectedByBuildConfig
    }

    fun getInstitutionGroupSlug(): String? {
        // A stored slug wins; otherwise the default is getOnlyItem applied to the hardcoded set,
        // or null when the build has no such set.
        return sharedPreferences.getString(PREF_INSTITUTION_GROUP_SLUG, this.hardcodedInstitutionGroupSlugs?.getOnlyItem())
    }

    fun setInstitutionGroup(group: InstitutionGroup?) {
        // Passing null still marks a selection, but putString with null removes the slug key, so
        // getInstitutionGroupSlug then falls back to the hardcoded default.
        sharedPreferences.edit()
            .putBoolean(PREF_INSTITUTION_GROUP_SELECTED, true)
            .putString(PREF_INSTITUTION_GROUP_SLUG, group?.slug)
            .apply()
        addSimpleBreadcrumb("Selected Institution Group " + group.toString() + " (" + group?.slug + ")")
    }

    fun clearInstitutionGroup() {
        sharedPreferences.edit()
            .remove(PREF_INSTITUTION_GROUP_SLUG)
            .remove(PREF_INSTITUTION_GROUP_SELECTED)
            .apply()
        addSimpleBreadcrumb("Cleared Institution Group selection")
    }

    /**
     * True only when no slug is stored and no hardcoded default applies.
     */
    fun showingAllEGuides(): Boolean = getInstitutionGroupSlug() == null
}
