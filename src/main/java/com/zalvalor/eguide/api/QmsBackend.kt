/*
 * A backend whose API sits under "/api/v2", with the eGuide slug placed inside the version paths.
 * getBackend, below, picks between this class and LegacyBackend.
 */
package com.zalvalor.eguide.api

class QmsBackend(override val baseUrl: String = "https://eguides.zalvalor.com",
                 override val name: String = "QMS") : Backend {
    private val baseApiV2 = "$baseUrl/api/v2"
    override val login = "$baseApiV2/login/"
    override val institutionGroupList = "$baseApiV2/institution-group/"
    /**
     * Plural "push-messages", unlike LegacyBackend's "push-message".
     */
    override val pushMessageList = "$baseApiV2/push-messages/"
    override val analytics = "$baseApiV2/analytics/"
    override val eGuideList =  "$baseApiV2/eguide/"

    /**
     * For example, slug "abc" gives baseUrl +
     * "/api/v2/eguide/abc/get_eguide_current_version_json/".
     */
    private val eGuideCurrentVersion = "$baseApiV2/eguide/%s/get_eguide_current_version_json/"
    private val eGuideDraftVersion = "$baseApiV2/eguide/%s/draft/"

    override fun getEguideCurrentVersion(eGuideSlug: String): String =
        String.format(eGuideCurrentVersion, eGuideSlug)

    override fun getEguideDraftVersion(eGuideSlug: String): String =
        String.format(eGuideDraftVersion, eGuideSlug)

    override fun toString(): String {
        return name
    }
}

fun getBackend(baseUrl: String, name: String? = null): Backend {
    val realName = name ?: baseUrl.replace("https://", "")
    return if (baseUrl.contains("eguides.")) LegacyBackend(baseUrl, realName) else QmsBackend(baseUrl, realName)
}
