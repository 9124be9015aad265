/*
 * Turns a Uri into a DeepLink, or null. Custom "eguide" links take the slug from the host and a
 * "type/slug" path. Web links must match UNIVERSAL_LINK_PATTERN and also carry their origin as the
 * backend.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.net.Uri

const val DEEP_LINK_SCHEME_EGUIDE = "eguide"

const val DEEP_LINK_SECTION = "section"

const val DEEP_LINK_INFORMATION = "information"

/**
 * Group 2 is the eGuide slug and group 4 the section slug. "/link/eguide/demo" matches, but a
 * section needs its trailing slash.
 */
val UNIVERSAL_LINK_PATTERN = Regex("/link(/eguide/([\\w-]+)(/section/([\\w-]+)/)?)?")

fun Uri.asDeepLink(context: Context): DeepLink? = when {
	scheme == DEEP_LINK_SCHEME_EGUIDE -> {
		var slug: String? = null
		val (sectionSlug, informationSlug) = if (pathSegments.size == 2) {
			slug = pathSegments[1]
			when (pathSegments[0]) {
				DEEP_LINK_SECTION -> slug to null
				DEEP_LINK_INFORMATION -> null to slug
				else -> null to null
			}
		} else null to null
		DeepLink(host, sectionSlug, informationSlug)
	}
	// Covers both http and https. Web links never set an information slug, and a bare "/link"
	// gives a link with no eGuide slug.
	scheme?.startsWith("http") == true -> {
		path?.let { path ->
			UNIVERSAL_LINK_PATTERN.matchEntire(path)?.let { matchResult ->
				val groupEguideSlug = matchResult.groups[2]
				val groupSectionSlug = matchResult.groups[4]
				val (eguideSlug, sectionSlug) =
					groupEguideSlug?.value to groupSectionSlug?.value
				// Keeps only scheme, host and port so the opened screen talks to the server the
				// link came from.
				val backendUrl = "$scheme://$authority"
				DeepLink(eguideSlug, sectionSlug, backendUrl = backendUrl)
			}
		}
	}
	else -> null
}
