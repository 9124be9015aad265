/*
 * A backend whose API sits under "/api-v2" and whose eGuide version endpoints sit at the server
 * root, with the slug filled into a %s template.
 */
package com.zalvalor.eguide.api

class LegacyBackend(override val baseUrl: String = "https://eguides.zalvalor.com",
               override val name: String = "Legacy") : Backend {
    private val baseApiV2 = "$baseUrl/api-v2"
    override val login = "$baseApiV2/login/"
    override val institutionGroupList = "$baseApiV2/institution-group/"
    override val pushMessageList = "$baseApiV2/push-message/"
    override val analytics = "$baseApiV2/analytics/"
    override val eGuideList =  "$baseApiV2/eguide/"

    /**
     * For example, slug "abc" gives baseUrl + "/get_eguide_current_version_json/abc/".
     */
    private val eGuideCurrentVersion = "$baseUrl/get_eguide_current_version_json/%s/"
    private val eGuideDraftVersion = "$baseUrl/eguide/draft/%s/"

    override fun getEguideCurrentVersion(eGuideSlug: String): String =
        String.format(eGuideCurrentVersion, eGuideSlug)

    override fun getEguideDraftVersion(eGuideSlug: String): String =
        String.format(eGuideDraftVersion, eGuideSlug)

    /**
     * Returns the name, so log lines such as ApiManager's Timber output show the name rather than
     * an object id.
     */
    override fun toString(): String {
        return name
    }
}
