/*
 * Shared API string constants, and a String extension that lets the given Backend decide how to
 * prefix a path.
 */
@file:Suppress("MemberVisibilityCanBePrivate")

package com.zalvalor.eguide.api

object ApiConstants {
    const val DATETIME_FORMAT = "yyyy-MM-dd'T'kk:mm:ss"

    const val CHARSET = "utf-8"

    const val SECTION_IMAGES = "/sectionicons/"
    const val MIME_TYPE_HTML = "text/html"

    const val PAGINATOR_LEGACY = "legacy"


    const val CONTENT_ENCODING = "gzip"
}

fun String.prependBaseUrl(backend: Backend): String {
    return backend.prependBaseUrl(this)
}
