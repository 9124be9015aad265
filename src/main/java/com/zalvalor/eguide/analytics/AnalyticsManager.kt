/*
 * Entry point for app analytics. Each screen or event call first pushes the current eGuide slug as
 * a user property, copies the slug into the extras, then forwards to AnalyticsTracker, and
 * trackEvent also records a breadcrumb. Per-eGuide tracking ids are stored separately in a private
 * preferences file keyed by slug.
 */
package com.zalvalor.eguide.analytics

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import com.android.volley.RequestQueue
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.mergeMaps

import timber.log.Timber

class AnalyticsManager(
	val context: Context,
	val api: ApiManager,
	val requestQueue: RequestQueue
) {
	val preferences: SharedPreferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)

	val appTracker = AnalyticsTracker(context, api, requestQueue)

	fun addEGuideTrackingId(eGuideSlug: String, trackingId: String) {
		Timber.d("Updating tracking id for $eGuideSlug to $trackingId")
		preferences.edit { putString(eGuideSlug, trackingId) }
	}

	private fun updateUserProperties(eGuideSlug: String?) {
		// A null slug is still passed on, so the property is reset rather than kept from an
		// earlier eGuide.
		appTracker.updateUserProperties(mapOf(AnalyticsTracker.TRACKER_EGUIDE_SLUG to eGuideSlug))
	}

	fun trackEvent(
		eGuideSlug: String?,
		screenName: String,
		category: String,
		action: String,
		label: CharSequence,
		extras: MutableMap<String, String> = mutableMapOf()
	) {
		updateUserProperties(eGuideSlug)
		// This writes into the caller's extras map, so a map reused across calls keeps this key.
		if (eGuideSlug != null) {
			extras[AnalyticsTracker.TRACKER_EGUIDE_SLUG] = eGuideSlug
		}
		// The breadcrumb always carries a slug key, empty when no eGuide is selected, while the
		// tracked extras get it only when one is.
		addSimpleBreadcrumb(
			action,
			mergeMaps(
				extras,
				mapOf(
					AnalyticsTracker.TRACKER_EGUIDE_SLUG to (eGuideSlug ?: ""),
					AnalyticsTracker.TRACKER_SCREEN_NAME to screenName,
					"category" to category,
					"label" to label.toString()
				)
			)
		)
		appTracker.trackEvent(screenName, category, action, label.toString(), extras)
	}

	fun trackScreen(eGuideSlug: String?, screenName: String, extras: MutableMap<String, String> = mutableMapOf()) {
		updateUserProperties(eGuideSlug)
		if (eGuideSlug != null) {
			extras[AnalyticsTracker.TRACKER_EGUIDE_SLUG] = eGuideSlug
		}
		appTracker.trackScreen(screenName, extras)
	}

	fun trackView(obj: BaseModel) {
		appTracker.trackView(obj)
	}
}
