/*
 * Persists per-user eGuide choices in one private SharedPreferences file: the selected eGuide
 * slug, agreement to disclaimers, the set of eGuides shown as drafts, and which eGuides have been
 * configured. Every write goes through edit() then apply(), so a change is visible in memory at
 * once and reaches disk asynchronously. Disclaimer agreement is stored as a hash of the disclaimer
 * text, so agreeing is tied to the exact wording.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.Backend
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

class EGuideManager(val sharedPreferences: SharedPreferences, val api: ApiManager) {
    /**
     * Opens the private "eGuides" preferences file and builds its own ApiManager, while the
     * primary constructor lets callers supply both.
     */
    constructor(context: Context) : this(
        sharedPreferences = context.getSharedPreferences("eGuides", Context.MODE_PRIVATE),
        api = ApiManager(context)
    )

    val PREF_EGUIDE_SLUG = "eguide-slug"
    val PREF_DRAFT_EGUIDES = "draft-eguides"
    /**
     * Read through to the API manager on every access, so it follows any change of the current
     * backend.
     */
    val backend: Backend
        get() = api.currentBackend

    fun setSelectedEguide(eGuide: EGuide) {
        setSelectedEguide(eGuide.slug)
    }

    fun setSelectedEguide(slug: String) {
        addSimpleBreadcrumb("Selected eGuide", mapOf("eGuideSlug" to slug))
        sharedPreferences.edit()
            .putString(PREF_EGUIDE_SLUG, slug)
            .apply()
    }

    fun clearSelectedEGuide() {
        sharedPreferences.edit()
            .remove(PREF_EGUIDE_SLUG)
            .apply()
    }

    class NoSelectedEGuide : Exception("No eGuide is selected")

    @Throws(NoSelectedEGuide::class)
    fun getSelectedEGuideSlug(): String {
        /**
         * Falls back to a fixed default slug when nothing is stored, so a slug is returned even
         * when isEGuideSelected is false; the throw is reached only if getString yields null.
         */
        return sharedPreferences.getString(PREF_EGUIDE_SLUG, "mater-anaesthesia")
            ?: throw NoSelectedEGuide()
    }

    fun isEGuideSelected(): Boolean {
        // Checks only that the key exists, unlike getSelectedEGuideSlug, which applies a default.
        return sharedPreferences.contains(PREF_EGUIDE_SLUG)
    }

    private fun getDisclaimerKeyHashPair(disclaimer: Disclaimer): Pair<String, Int> {
        val key = "disclaimer:" + disclaimer.id
        // The key is "disclaimer:" plus the id and the value is the text's hashCode, so an edited
        // text normally produces a new hash that no longer matches the stored one.
        return Pair(key, disclaimer.text.hashCode())
    }

    fun isTermsAndConditionsAgreed(eGuide: EGuideContent): Boolean {
        // An eGuide with no terms and conditions counts as agreed.
        var termsAgreed = true
        eGuide.getTermsAndConditions()?.let { termsAndConditions ->
            val (key, textHash) = getDisclaimerKeyHashPair(termsAndConditions)
            // The contains check stops a missing key from matching through getInt's default of 0
            // when the text's hash is also 0.
            termsAgreed =
                sharedPreferences.contains(key) && sharedPreferences.getInt(key, 0) == textHash
        }
        return termsAgreed
    }

    fun setDisclaimerAgreed(disclaimer: Disclaimer) {
        val (key, textHash) = getDisclaimerKeyHashPair(disclaimer)
        sharedPreferences.edit()
            .putInt(key, textHash)
            .apply()
    }

    fun isDraftEGuide(slug: String): Boolean {
        val draftEGuides = sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, emptySet())
        return draftEGuides?.contains(slug) ?: false
    }

    fun setEGuideDraft(slug: String, draft: Boolean) {
        // The stored set is copied into a new mutable set because the set returned by getStringSet
        // must not be modified in place.
        val draftEGuides =
            (sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, emptySet()) ?: emptySet())
                .toMutableSet()
        if (draft) {
            draftEGuides.add(slug)
        } else {
            draftEGuides.remove(slug)
        }

        sharedPreferences.edit()
            .putStringSet(PREF_DRAFT_EGUIDES, draftEGuides)
            .apply()
    }

    /**
     * Removing the whole set makes isDraftEGuide return false for every slug.
     */
    fun disableDraftMode() {
        sharedPreferences.edit()
            .remove(PREF_DRAFT_EGUIDES)
            .apply()
    }

    fun isEGuideConfigured(eGuideSlug: String): Boolean {
        // One boolean per eGuide under "is-configured:" plus the slug, and nothing here ever
        // resets it to false.
        return sharedPreferences.getBoolean("is-configured:$eGuideSlug", false)
    }

    fun setEGuideConfigured(eGuideSlug: String) {
        sharedPreferences.edit()
            .putBoolean("is-configured:$eGuideSlug", true)
            .apply()
    }

}
