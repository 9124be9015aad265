/*
 * Forwards each Timber log call to Sentry as a breadcrumb. The Android priority becomes the
 * breadcrumb level and the tag becomes its category. Any attached throwable is also captured as a
 * separate Sentry event.
 */
package com.zalvalor.eguide.utils

import android.util.Log
import io.sentry.Sentry
import io.sentry.context.Context
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import timber.log.Timber

class BreadcrumbLogger : Timber.Tree() {
	/**
	 * Read once when the tree is built and reused for every breadcrumb.
	 */
	val context: Context = Sentry.getContext()

	override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
		val breadcrumbBuilder = BreadcrumbBuilder().setMessage(message)
		// VERBOSE and DEBUG share one level, and unknown priorities fall back to DEBUG.
		val breadcrumbLevel = when (priority) {
			Log.DEBUG, Log.VERBOSE -> Breadcrumb.Level.DEBUG
			Log.INFO -> Breadcrumb.Level.INFO
			Log.WARN -> Breadcrumb.Level.WARNING
			Log.ERROR -> Breadcrumb.Level.ERROR
			Log.ASSERT -> Breadcrumb.Level.CRITICAL
			else -> Breadcrumb.Level.DEBUG
		}
		context.recordBreadcrumb(breadcrumbBuilder.setLevel(breadcrumbLevel).setCategory(tag).build())
		if (t != null) Sentry.capture(t)
	}
}
