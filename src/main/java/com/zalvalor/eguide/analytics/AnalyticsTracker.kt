/*
 * Wraps Firebase Analytics and the backend event queue. Construction stamps fixed build properties
 * onto the user. trackEvent and trackScreen turn their arguments and extras into a Bundle, which
 * is logged under the action name or under the fixed screen-view action. trackView instead posts
 * an AnalyticsEvent through the Volley queue, bypassing Firebase.
 */
package com.zalvalor.eguide.analytics

import android.content.Context
import android.os.Bundle

import com.android.volley.RequestQueue
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseModel

import timber.log.Timber

class AnalyticsTracker(context: Context, val api: ApiManager, val queue: RequestQueue) {
	val tracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

	init {
		// These three properties are set once per tracker instance from literal values, not read
		// from the running build.
		tracker.setUserProperty(TRACKER_BRANCH_NAME, "6.1.1")
		tracker.setUserProperty(TRACKER_FLAVOR, "productionMaterAnaesthesia")
		tracker.setUserProperty(TRACKER_BUILD_TYPE, "release")
	}

	fun trackEvent(
		screenName: String,
		category: String,
		action: String,
		label: String,
		extras: Map<String, String> = mapOf()
	) {
		Timber.d("Tracker Event $action ($label) in $screenName")
		val bundle = Bundle()
		bundle.putString(TRACKER_SCREEN_NAME, screenName)
		bundle.putString("category", category)
		bundle.putString("label", label)
		// Extras are written after the fixed keys, so an extra named screen_name, category or
		// label replaces that value in the bundle.
		for (entry in extras) {
			bundle.putString(entry.key, entry.value)
		}
		tracker.logEvent(action, bundle)
	}

	fun updateUserProperties(properties: Map<String, String?>) {
		for ((key, value) in properties) {
			tracker.setUserProperty(key, value)
		}
	}

	fun trackScreen(screenName: String, extras: Map<String, String> = mapOf()) {
		Timber.d("Tracker Screen view: $screenName")
		val bundle = Bundle()
		bundle.putString(TRACKER_SCREEN_NAME, screenName)
		for (entry in extras) {
			bundle.putString(entry.key, entry.value)
		}
		tracker.logEvent(ACTION_SCREEN_VIEW, bundle)
	}

	fun trackView(obj: BaseModel) {
		val event = AnalyticsEvent.createAction(obj, action = ACTION_VIEW)
		// Don't make requests which won't have a model type
		if (event.modelName.isNotEmpty()) {
			// The backend is read when the view is tracked, so the event goes to whichever backend
			// the ApiManager holds at that moment.
			val request = AnalyticsRequest(api.currentBackend, event)
			Timber.d("Logging event $event @ ${VolleySingleton.USER_AGENT_STRING}")
			queue.add(request)
		}
	}

	companion object {
		const val ACTION_MENUITEM_CLICK = "menuitem_click"
		const val ACTION_BUTTON_CLICK = "button_click"
		const val ACTION_SCREEN_VIEW = "eguide_screen_view"
		const val ACTION_SEARCH = "search"
		const val CATEGORY_UI_ACTION = "ui_action"
		const val CATEGORY_UI_INPUT = "ui_input"

		const val TRACKER_EGUIDE_SLUG = "eguide_slug"
		const val TRACKER_SECTION_SLUG = "section_slug"
		const val TRACKER_SCREEN_NAME = "screen_name"
		const val TRACKER_BRANCH_NAME = "branch_name"
		const val TRACKER_FLAVOR = "flavor"
		const val TRACKER_BUILD_TYPE = "build_type"
	}
}
