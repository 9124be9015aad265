/*
 * One server: its base URL, display name and the endpoint URLs the client calls, plus a helper
 * that makes paths absolute.
 */
package com.zalvalor.eguide.api

interface Backend {
    val baseUrl: String
    val name: String?

    val login: String
    val institutionGroupList: String
    val pushMessageList: String
    val analytics: String
    val eGuideList: String
    fun getEguideCurrentVersion(eGuideSlug: String): String
    fun getEguideDraftVersion(eGuideSlug: String): String

    fun prependBaseUrl(url: String): String = if (! url.startsWith(baseUrl)) {
        baseUrl + url
    } else {
        url
    }
}
