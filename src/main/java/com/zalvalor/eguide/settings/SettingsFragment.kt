/*
 * Builds a settings screen for one eGuide, named by a slug in the fragment arguments, followed by
 * app-wide settings. onCreatePreferences inflates the eGuide XML and wires it, then does the same
 * for the app XML. Each setup method finds its preferences by key with !!, so every key must exist
 * in the resource inflated before it. Several handlers load the eGuide or its meta asynchronously
 * and change preferences in the callback. The offline-access switch starts a download service and
 * hears its result through a receiver kept in registeredReceivers, which onDestroy unregisters
 * through the activity.
 */
package com.zalvalor.eguide.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.MegApplication
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.USER_LEVEL_MAX
import com.zalvalor.eguide.eguide.EGuideDownloader
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.addEGuideLauncherShortcut
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Holds each receiver registered by setupOfflineDownloadListener so onDestroy can unregister
     * it; one is added per onCreatePreferences call.
     */
    val registeredReceivers: MutableList<BroadcastReceiver> = ArrayList(1)

    /**
     * Read once on first access; the !! throws NullPointerException if the fragment has no
     * arguments or the slug extra is missing.
     */
    val eGuideSlug by lazy { arguments?.getString(BaseActivity.EXTRA_EGUIDE_SLUG)!! }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val application = requireActivity().application as MegApplication
        // Each setup call must come after its own inflate, because findPreference only sees
        // preferences already added; the eGuide group is added first, so it appears above the app
        // settings.
        addPreferencesFromResource(R.xml.settings_eguide)
        setupEGuidePreferences(application)
        addPreferencesFromResource(R.xml.settings)
        setupAppPreferences(application)
    }

    fun setupAppPreferences(megApplication: MegApplication) {
        // The preference delivers its value as a String, and the listener mirrors it as an Int
        // under PREF_FONT_SIZE_INTEGER, e.g. "16" is stored as 16. A non-numeric value makes toInt
        // throw NumberFormatException. Returning true lets the preference keep the string as well.
        findPreference<Preference>(PREF_FONT_SIZE)!!.setOnPreferenceChangeListener { _, newValue ->
            if (newValue is String) {
                megApplication.sharedPreferences.edit()
                    .putInt(PREF_FONT_SIZE_INTEGER, newValue.toInt()).apply()
            }
            true
        }

        // Writes the Boolean under the same key the preference uses; other value types are ignored
        // but still accepted by returning true.
        findPreference<Preference>(PREF_INTERCEPT_DEEP_LINKS)!!.setOnPreferenceChangeListener { _, newValue ->
            if (newValue is Boolean) {
                megApplication.sharedPreferences.edit()
                    .putBoolean(
                        PREF_INTERCEPT_DEEP_LINKS,
                        newValue
                    ).apply()
            }
            true
        }
        findPreference<Preference>(PREF_LOGOUT)!!.let {
            // The summary shows the signed-in username; getUsername throws NotLoggedInException
            // when there is no account, and then the log-out entry is hidden.
            try {
                it.summary = megApplication.accountManager.getUsername()
            } catch (e: AccountManager.NotLoggedInException) {
                it.isVisible = false
            }

            // Logs out, opens the login screen for the same slug, then finishes the host activity
            // so it is not left behind the login screen.
            it.setOnPreferenceClickListener {
                megApplication.accountManager.logOut()
                startActivity(LoginActivity.createIntent(it.context, eGuideSlug))
                activity?.finish()
                true
            }
        }
    }

    fun setupEGuidePreferences(megApplication: MegApplication) {

        // A click pins a launcher shortcut once the eGuide finishes loading; the entry is disabled
        // where the launcher cannot pin shortcuts.
        findPreference<Preference>(PREF_HOMESCREEN_SHORTCUT)!!.let { preference ->
            preference.setOnPreferenceClickListener {
                trackEvent(
                    AnalyticsTracker.CATEGORY_UI_ACTION,
                    "add-homescreen-shortcut",
                    eGuideSlug
                )
                megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
                    addEGuideLauncherShortcut(preference.context, eGuide)
                }
                true
            }
            preference.isEnabled = ShortcutManagerCompat.isRequestPinShortcutSupported(
                preference.context
            )
        }


        findPreference<SwitchPreferenceCompat>(PREF_PUSH_NOTIFICATIONS)!!.let { preference ->
            val pushMessageManager = megApplication.pushManager
            // Starts from the stored per-eGuide push setting; the load callback below may override
            // it.
            preference.isChecked = pushMessageManager.isPushEnabledForEGuide(eGuideSlug)
            preference.setOnPreferenceChangeListener { _, newValue ->
                trackEvent(
                    AnalyticsTracker.CATEGORY_UI_ACTION,
                    "notifications-configured",
                    eGuideSlug,
                    mutableMapOf("enabled" to newValue.toString())
                )
                // Non-Boolean values are refused by returning false, which leaves the switch as it
                // was; the analytics event is sent before this check.
                if (newValue is Boolean) {
                    pushMessageManager.configurePush(eGuideSlug, newValue)
                    return@setOnPreferenceChangeListener true
                }
                return@setOnPreferenceChangeListener false
            }
            // If the loaded eGuide has push disabled, the switch is greyed out and unchecked
            // whatever was stored, and its off-summary says the feature is unavailable.
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
                if (!eGuide.isPushEnabled()) {
                    preference.isEnabled = false
                    preference.isChecked = false
                    preference.setSummaryOff(getString(R.string.feature_unavailable))
                }
            }
        }


        // Kept in a local so the draft callback below can enable or disable it.
        val offlineAccessPreference = findPreference<SwitchPreferenceCompat>(PREF_OFFLINE_ACCESS)!!
        offlineAccessPreference.let { preference ->
            preference.isChecked = megApplication.eGuideLoader.isEGuideDownloaded(eGuideSlug)
            preference.setOnPreferenceChangeListener { _, newValue ->
                if (newValue == true) {
                    // The summary reads downloading until the finished broadcast sets the
                    // downloaded text.
                    preference.setSummaryOn(getString(R.string.offline_access_description_downloading))
                    downloadEGuide()
                } else if (newValue == false) {
                    // Turning off cancels any running download before deleting content; the toast
                    // appears only when deletion reports completion.
                    EGuideDownloaderService.cancelDownload(preference.context, eGuideSlug)
                    deleteEGuide {
                        Toast.makeText(preference.context, R.string.eguide_deleted, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                true
            }
            setupOfflineDownloadListener(preference.context, preference)
        }

        // Hidden until the meta load decides whether it applies.
        findPreference<SwitchPreferenceCompat>(PREF_EGUIDE_DRAFT)!!.let { preference ->
            preference.isVisible = false
            megApplication.eGuideLoader.loadEGuideMetaAsync(eGuideSlug, null) { meta ->
                val isDraftMode = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
                // The draft toggle is shown for draft eGuides or users at the highest level
                if (isDraftMode || meta.userLevel == USER_LEVEL_MAX) {
                    // Offline access is disabled while the eGuide is in draft mode; the change
                    // listener keeps this in step when draft mode is toggled.
                    offlineAccessPreference.isEnabled = !isDraftMode
                    preference.isVisible = true
                    preference.isChecked = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
                    preference.setOnPreferenceChangeListener { _, newValue ->
                        addSimpleBreadcrumb(
                            "Draft mode toggled",
                            mutableMapOf(
                                "eguide-slug" to eGuideSlug,
                                "draft" to newValue.toString()
                            )
                        )
                        // The cast throws ClassCastException if the value is not a Boolean.
                        val isDraft = newValue as Boolean
                        megApplication.eGuideManager.setEGuideDraft(eGuideSlug, isDraft)
                        // Drops the cached eGuide so the next load picks up the new draft state.
                        megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                        offlineAccessPreference.isEnabled = !isDraft
                        true
                    }

                }
            }
        }
    }

    fun setupOfflineDownloadListener(
        context: Context,
        offlineDownloadPreference: SwitchPreferenceCompat
    ) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The filter already limits the action; the null check covers an Intent-less call.
                if (intent != null && intent.action == EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED) {
                    val success = intent.getBooleanExtra(
                        EGuideDownloaderService.EXTRA_DOWNLOAD_FINISHED_SUCCESS,
                        false
                    )
                    // A failed download leaves the switch unchecked; the downloaded on-summary is
                    // set either way but shows only while the switch is checked.
                    offlineDownloadPreference.isChecked = success
                    offlineDownloadPreference.setSummaryOn(getString(R.string.offline_access_description_downloaded))
                }
            }
        }
        context.registerReceiver(
            receiver,
            IntentFilter(EGuideDownloaderService.ACTION_DOWNLOAD_FINISHED)
        )
        registeredReceivers.add(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Receivers are unregistered only if the fragment is still attached to an activity.
        activity?.let { activity ->
            registeredReceivers.forEach { receiver ->
                activity.unregisterReceiver(receiver)
            }
        }
    }

    /**
     * Does nothing when the fragment is detached; otherwise the service handles the download and
     * later sends the finished broadcast.
     */
    fun downloadEGuide() {
        activity?.let { activity ->
            trackEvent(
                AnalyticsTracker.CATEGORY_UI_ACTION,
                "download-eguide",
                eGuideSlug
            )
            val intent = EGuideDownloaderService.createIntent(activity, eGuideSlug)
            activity.startService(intent)
        }
    }

    /**
     * Does nothing when the fragment is detached, in which case onDeleted is never called.
     */
    fun deleteEGuide(onDeleted: () -> Unit) {
        activity?.let { activity ->
            trackEvent(
                AnalyticsTracker.CATEGORY_UI_ACTION,
                "delete-eguide",
                eGuideSlug
            )
            // Clears the notification of the download flow, so deleted content does not still
            // appear as downloaded.
            NotificationManagerCompat.from(activity)
                .cancel(EGuideDownloaderService.NOTIFICATION_ID)
            val application = activity.application as MegApplication

            // A new downloader is built from application-wide objects just to delete this eGuide's
            // stored content.
            val eGuideDownloader = EGuideDownloader(
                urls = application.eGuideManager.backend,
                context = activity.applicationContext,
                accountManager = application.accountManager,
                requestQueue = application.volley.requestQueue,
                dao = application.database.getDownloadedContentDao()
            )
            eGuideDownloader.deleteEGuideContent(
                eGuideSlug = eGuideSlug,
                onDeletedListener = onDeleted
            )
        }
    }

    /**
     * Keys must match those used in the settings XML; PREF_FONT_SIZE_INTEGER is only written here,
     * by the font-size listener, as the integer copy of PREF_FONT_SIZE.
     */
    companion object {
        const val PREF_INTERCEPT_DEEP_LINKS = "intercept-deep-links"
        const val PREF_PUSH_NOTIFICATIONS = "push-notifications"
        const val PREF_LOGOUT = "log-out"
        const val PREF_EGUIDE_DRAFT = "preview-eguide"
        const val PREF_OFFLINE_ACCESS = "offline-access"
        const val PREF_HOMESCREEN_SHORTCUT = "homescreen-shortcut"
        const val PREF_FONT_SIZE = "font-size"
        const val PREF_FONT_SIZE_INTEGER = "font-size-int"

    }
}
