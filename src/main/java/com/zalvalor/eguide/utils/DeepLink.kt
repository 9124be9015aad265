/*
 * Holds the slugs parsed from a link and turns them into an Intent for the screen they name. The
 * optional backend URL rides along as an extra.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.content.Intent
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.section.SectionActivity

data class DeepLink(val eGuideSlug: String? = null, val sectionSlug: String? = null,
	val informationSlug: String? = null, val backendUrl: String? = null) {

	/**
	 * True when the link names something below the eGuide's home screen.
	 */
	val isDeep: Boolean get() = sectionSlug != null || informationSlug != null

	fun createIntent(context: Context): Intent? {
		// Without an eGuide slug no screen can be chosen, so null is returned.
		if (eGuideSlug == null) return null
		// A section wins over information if both are set, and the backend URL is attached to
		// whichever intent is built.
		return (if (sectionSlug != null) SectionActivity.createIntent(context, eGuideSlug, sectionSlug)
			else if (informationSlug != null) InformationDetailActivity.createIntent(context, eGuideSlug, informationSlug)
			else HomeActivity.createIntent(context, eGuideSlug)).also { intent ->
			if (backendUrl != null) intent.putExtra(BaseActivity.EXTRA_BACKEND_URL, backendUrl)
		}
	}
}
