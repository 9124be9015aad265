/*
 * Holds the app-wide services as lazily built properties, and starts logging and push when the
 * process launches. The properties form a dependency chain, so reading one builds what it needs
 * first: eGuideLoader builds accountManager, which builds eGuideManager, which builds api. Each
 * object lives as long as the application, so every screen that reaches it through here shares one
 * instance and its state. onCreate plants the log tree and takes off the push library before any
 * screen is created.
 */
package com.zalvalor.eguide

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.room.Room

import com.urbanairship.UAirship
import com.zalvalor.eguide.analytics.AnalyticsManager
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.bookmarks.BookmarkManager
import com.zalvalor.eguide.db.MIGRATION_1_2
import com.zalvalor.eguide.db.MegDatabase
import com.zalvalor.eguide.eguide.EGuideLoader
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide.InstitutionManager
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.push.MegAirshipReceiver
import com.zalvalor.eguide.push.PushMessageManager
import com.zalvalor.eguide.utils.BreadcrumbLogger
import com.zalvalor.eguide.utils.getSharedPreferences

import timber.log.Timber

/**
 * Every part is built on first use: the context is not ready while the application is constructed.
 */
class MegApplication : Application() {
    companion object {
        const val MAX_EGUIDE_SHORTCUTS = 4
    }

    val PREF_WALKTHROUGH_COMPLETE = "walkthrough-complete"

    val api: ApiManager by lazy { ApiManager(this) }
    val eGuideManager: EGuideManager by lazy {
        EGuideManager(getSharedPreferences("eGuides", Context.MODE_PRIVATE), api)
    }
    val accountManager: AccountManager by lazy {
        AccountManager(getSharedPreferences("account", Context.MODE_PRIVATE), eGuideManager)
    }
    val volley: VolleySingleton by lazy { VolleySingleton.getInstance(this) }
    val analytics: AnalyticsManager by lazy { AnalyticsManager(this, api, volley.requestQueue) }
    val eGuideLoader: EGuideLoader by lazy { EGuideLoader(this, accountManager, analytics, eGuideManager) }
    val institutionManager: InstitutionManager by lazy { InstitutionManager(this) }
    /**
     * Room runs the registered migration when an existing meg.db has an older schema version; with
     * no path to the current version, opening the database throws.
     */
    val database: MegDatabase by lazy {
        Room.databaseBuilder(this, MegDatabase::class.java, "meg.db").addMigrations(MIGRATION_1_2).build()
    }
    val bookmarks: BookmarkManager by lazy { BookmarkManager(database.getBookmarkDao()) }
    val pushManager: PushMessageManager by lazy { PushMessageManager(this) }
    val sharedPreferences: SharedPreferences by lazy { getSharedPreferences() }

    /**
     * Reads false until set. apply() updates the in-memory value at once and writes to disk later,
     * so a read right after a set already sees the new value.
     */
    var isWalkthroughComplete: Boolean
        get() = sharedPreferences.getBoolean(PREF_WALKTHROUGH_COMPLETE, false)
        set(value) = sharedPreferences.edit().putBoolean(PREF_WALKTHROUGH_COMPLETE, value).apply()

    override fun onCreate() {
        super.onCreate()
        Timber.plant(BreadcrumbLogger())
        // UAirship.shared() may only be used after takeOff, so the notification listener is
        // attached second.
        UAirship.takeOff(this)
        UAirship.shared().pushManager.notificationListener = MegAirshipReceiver(this)
    }
}
