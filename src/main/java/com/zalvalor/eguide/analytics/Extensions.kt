/*
 * Activity and fragment extensions that name the current screen, gather per-screen extras from the
 * activity or its intent, resolve the selected eGuide slug, and pass everything to the
 * application's AnalyticsManager. Fragments route through their host activity, so all tracking
 * here ends in AnalyticsManager.trackScreen or trackEvent.
 */
package com.zalvalor.eguide.analytics

import androidx.fragment.app.Fragment

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.information.AboutEGuideActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.information.SimpleInformation
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.isBase64

val BaseActivity.screenName: String
	get() = when (this::class) {
		HomeActivity::class -> "Home Screen"
		AboutAppActivity::class -> "About App Screen"
		AboutEGuideActivity::class -> "About eGuide Screen"
		InformationListActivity::class -> "Information List Screen"
		InformationDetailActivity::class -> "Information Screen"
		TableActivity::class -> "Table"
		EGuideListActivity::class -> "Switch eGuide"
		SearchActivity::class -> "Search Results"
		LoginActivity::class -> "Login Screen"
		BookmarksActivity::class -> "Bookmark List"
		SettingsActivity::class -> "Settings"
		else -> javaClass.simpleName
	}

fun BaseActivity.getEGuideSlugOrNull(): String? {
	// eGuideSlug throws NoSelectedEGuide when no eGuide is chosen; that case becomes null, so
	// tracking still runs without a slug.
	return try { eGuideSlug } catch (e: EGuideManager.NoSelectedEGuide) { null }
}

/**
 * Track the current screen within an activity, adds some default additional data for
 * certain activities
 */
fun BaseActivity.trackScreen(extras: MutableMap<String, String> = mutableMapOf()) {
	// Like screenName, this matches exact classes only; activities not listed send just the
	// caller's extras.
	when (this::class) {
		SearchActivity::class -> this.let { activity ->
			activity as SearchActivity
			extras["query"] = activity.searchQuery
			activity.sectionSlug?.let {
				extras[AnalyticsTracker.TRACKER_SECTION_SLUG] = it
			}
		}
		InformationDetailActivity::class -> this.let {
			intent.getParcelableExtra<SimpleInformation>(InformationDetailActivity.EXTRA_INFORMATION)?.let { info ->
				extras["information-name"] = info.name
			}
			intent.getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG)?.let { slug ->
				extras["information-slug"] = slug
			}
		}
		ImageActivity::class -> this.let {
			val imageSrc = intent.getStringExtra("img-src")
			// Base64 image sources are not recorded; only other non-null sources are added as
			// image-src.
			if (imageSrc != null && !imageSrc.isBase64()) {
				extras["image-src"] = imageSrc
			}
		}
		TableActivity::class -> this.let {
			intent.getStringExtra(TableActivity.EXTRA_TABLE_NAME)?.let { tableName ->
				extras["table-name"] = tableName
			}
		}
		SectionActivity::class -> this.let {
			extras[AnalyticsTracker.TRACKER_SECTION_SLUG] = (this as SectionActivity).sectionSlug
		}
	}
	// The caller's extras are kept, but the per-screen keys above overwrite any entry with the
	// same name, such as a caller-supplied query for SearchActivity.
	megApplication.analytics.trackScreen(getEGuideSlugOrNull(), screenName, extras)
}

/**
 * Track an event within an activity
 */
fun BaseActivity.trackEvent(
	category: String,
	action: String,
	label: CharSequence,
	extras: MutableMap<String, String> = mutableMapOf()
) {
	// The screen name sent is the activity's, so events raised from different fragments of one
	// activity share a screen name.
	megApplication.analytics.trackEvent(getEGuideSlugOrNull(), screenName, category, action, label, extras)
}

/**
 * Fragments just fetch the BaseActivity and call this with the params
 */
fun Fragment.trackEvent(
	category: String,
	action: String,
	label: CharSequence,
	extras: MutableMap<String, String> = mutableMapOf()
) {
	(activity as BaseActivity).trackEvent(category, action, label, extras)
}
