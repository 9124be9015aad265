/*
 * Drives end-to-end journeys through the home screen under Robolectric, against a test backend
 * server that each test starts and stops. The helpers fully start activities, pop the next started
 * activity or service from the shadow application and check its class, and search view trees for
 * text. Five of the seven tests write terms agreement, and usually intro completion, straight into
 * the managers, so home skips those flows. Results between activities are delivered by hand, and
 * asynchronous loading is awaited with waitUntil.
 */
package com.zalvalor.eguide

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.urbanairship.UAirship
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.getEGuideDir
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.home.IntroDialogFragment
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val slug = "mater-anaesthesia"
    private lateinit var backend: BackendServer
    /**
     * Robolectric builds a new application for each test, so its lazily built managers start fresh
     * every time.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MegApplication

    @Before fun setUp() { backend = startBackend(); app.api.setCurrentBackend(app.api.backends[0]) }
    @After fun tearDown() = backend.stopAfterBackgroundWork()

    /**
     * setup() runs create, start, post-create and resume and makes the activity visible, so its
     * views and menus exist on return.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): ActivityController<T> = Robolectric.buildActivity(cls, intent).setup()
    /**
     * Waits for the grid adapter, which the assertions that follow read.
     */
    private fun startHome(): ActivityController<HomeActivity> = start(HomeActivity::class.java, HomeActivity.createIntent(app, slug)).also { c ->
        waitUntil { c.get().findViewById<GridView>(R.id.grid).adapter != null }
    }
    /**
     * Pops the oldest started activity not yet taken; if none was started, the null intent makes
     * the component check throw.
     */
    private fun next(cls: Class<*>): Intent = shadowOf(app).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    private fun <T : Activity> startNext(cls: Class<T>) = start(cls, next(cls))
    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null.
     */
    private fun findText(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) } else null

    /** Agrees to the terms and finishes the intro the way the app records them. */
    private fun agreeAndConfigure(configure: Boolean = true) {
        var content: EGuideContent? = null
        app.eGuideLoader.loadEGuideAsync(slug, null) { c, _ -> content = c }
        waitUntil { content != null }
        // Drops the cached copy, so screens started afterwards load the eGuide afresh.
        app.eGuideLoader.removeFromCache(slug)
        app.eGuideManager.setDisclaimerAgreed(content!!.getTermsAndConditions()!!)
        // Leaving this out, as j03 does, makes home show the intro dialog.
        if (configure) app.eGuideManager.setEGuideConfigured(slug)
    }

    private fun logIn(user: String, token: String) =
        app.accountManager.setUserLoggedIn(LoginResponse(user, null, token, setOf(slug), arrayOf()))

    @Test
    fun j01_openApp() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        // The backend URL extra points home at the test server, so every request lands in its
        // request log.
        val home = start(HomeActivity::class.java, launch.putExtra(BaseActivity.EXTRA_BACKEND_URL, backend.url)).get()
        waitUntil { home.findViewById<View>(R.id.imgBanner).visibility == View.VISIBLE }
        assertEquals(listOf("Airway", "Drugs", "Contacts"), visibleTexts(home.findViewById(R.id.grid)))
        val bar = home.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        waitUntil { bar.logo != null }
        // The logo comes from the backend, so its image request must appear in the server's log.
        assertTrue(backend.requests.any { it.path == "/media/logos/nav-icon.png" })
        // The toolbar's parent keeps its background in a private field, so reflection reads it to
        // compare its colour with the expected value.
        val background = bar.parent.javaClass.getDeclaredField("mBackground").apply { isAccessible = true }.get(bar.parent)
        assertEquals(0xFF1F4E79.toInt(), (background as ColorDrawable).color)
    }

    @Test
    fun j02_termsAndConditions() {
        // No agreement is stored, so home first starts the disclaimer.
        val declined = startHome().get()
        val disclaimer = startNext(DisclaimerActivity::class.java).get()
        assertTrue(visibleTexts(disclaimer.window.decorView).any { it.contains("does not replace, clinical judgement") })
        disclaimer.findViewById<View>(R.id.btnDecline).performClick()
        // Activities built separately do not pass results to each other, so the disclaimer's
        // result code is handed to home by hand.
        shadowOf(declined).receiveResult(disclaimer.intent, shadowOf(disclaimer).resultCode, null)
        next(EGuideListActivity::class.java)
        // Declining opens the eGuide list and closes this home.
        assertTrue(declined.isFinishing)

        val home = startHome().get()
        val again = startNext(DisclaimerActivity::class.java).get()
        again.findViewById<View>(R.id.btnAgree).performClick()
        shadowOf(home).receiveResult(again.intent, shadowOf(again).resultCode, null)
        waitUntil { home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) != null }
        // A third home starts no activity, so the agreement was stored and the disclaimer is not
        // shown again.
        assertNull(shadowOf(startHome().get()).nextStartedActivity)
    }

    @Test
    fun j03_firstOpenIntro() {
        agreeAndConfigure(configure = false)
        // A section deep link arrives before the intro is done, to check that it waits until the
        // intro closes.
        val home = start(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eguide://$slug/section/contacts"))).get()
        waitUntil { home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) != null }
        val intro = home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) as IntroDialogFragment
        val dialog = intro.requireView()
        waitUntil { dialog.findViewById<View>(R.id.btnContinue).isEnabled }
        // Back must not dismiss the intro: once the looper has run, the dialog is still showing.
        intro.requireDialog().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(intro.dialog?.isShowing == true)
        // With the download box ticked, continue starts the downloader service for this slug;
        // continue also tags the push channel with the slug.
        dialog.findViewById<CheckBox>(R.id.checkDownloadContent).performClick()
        dialog.findViewById<View>(R.id.btnContinue).performClick()
        assertTrue(UAirship.shared().channel.tags.contains(slug))
        val download = shadowOf(app).nextStartedService
        assertEquals(EGuideDownloaderService::class.java.name, download.component!!.className)
        assertEquals(slug, download.getStringExtra(EGuideDownloaderService.EXTRA_EGUIDE_SLUG))
        waitUntil { home.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) == null }
        // Drains every started activity; exactly one, the linked section, shows that the deep link
        // ran once, after the intro.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf("contacts"), opened.map { it.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG) })
        // The intro is now recorded as done, so a new home shows none.
        assertNull(startHome().get().supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG))
    }

    @Test
    fun j13_settings() {
        agreeAndConfigure()
        logIn("nurse", "nurse-token-1")
        val home = startHome().get()
        shadowOf(home).clickMenuItem(R.id.menu_settings)
        val settings = startNext(SettingsActivity::class.java).get()
        val fragment = settings.supportFragmentManager.fragments.first() as SettingsFragment
        val font = fragment.findPreference<ListPreference>(SettingsFragment.PREF_FONT_SIZE)!!
        // Goes through the change listener as a user's pick would, and stores the value only if
        // the listener accepts it.
        if (font.callChangeListener("22")) font.value = "22"
        fragment.findPreference<SwitchPreferenceCompat>(SettingsFragment.PREF_INTERCEPT_DEEP_LINKS)!!.performClick()
        // The default read here is true, so false proves the click turned the deep-link switch off
        // and stored it.
        assertFalse(app.sharedPreferences.getBoolean(SettingsFragment.PREF_INTERCEPT_DEEP_LINKS, true))
        val push = fragment.findPreference<SwitchPreferenceCompat>(SettingsFragment.PREF_PUSH_NOTIFICATIONS)!!
        // Switching push on tags the channel with the slug, and switching it off removes the tag.
        push.performClick()
        assertTrue(UAirship.shared().channel.tags.contains(slug))
        push.performClick()
        assertFalse(UAirship.shared().channel.tags.contains(slug))
        fragment.findPreference<Preference>(SettingsFragment.PREF_HOMESCREEN_SHORTCUT)!!.performClick()
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        // The pinned shortcut's ID is the slug.
        waitUntil { shortcuts.pinnedShortcuts.any { it.id == slug } }

        val section = start(SectionActivity::class.java, SectionActivity.createIntent(app, slug, "airway")).get()
        waitUntil { section.window.decorView.findViewById<WebView>(R.id.web) != null }
        // A section opened afterwards applies the stored size as its WebView's default font size.
        assertEquals(22, section.window.decorView.findViewById<WebView>(R.id.web).settings.defaultFontSize)

        val logOut = fragment.findPreference<Preference>(SettingsFragment.PREF_LOGOUT)!!
        // The log-out summary shows the logged-in user's name; logging out opens login and closes
        // settings.
        assertEquals("nurse", logOut.summary)
        logOut.performClick()
        assertFalse(app.accountManager.isLoggedIn())
        next(LoginActivity::class.java)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun j15_contentUpdate() {
        agreeAndConfigure()
        val dir = app.getEGuideDir(slug).apply { mkdirs() }
        // Stores the backend's content with meta at version_number 2, so home shows the update
        // prompt. The changelog asserted later is the server's, not the stored text.
        File(dir, "content.json").writeText(URL("${backend.url}/api/v2/eguide/$slug/content/").readText())
        File(dir, "meta.json").writeText("""{"url": "", "version_number": 2, "user_level": 1, "changelog": "Version 2"}""")
        val home = startHome().get()
        waitUntil { findText(home.window.decorView, app.getString(R.string.eguide_update_prompt)) != null }
        findText(home.window.decorView, app.getString(R.string.update))!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Version 3: new difficult airway algorithm, updated tube sizes.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val download = shadowOf(app).nextStartedService
        assertEquals(EGuideDownloaderService::class.java.name, download.component!!.className)
        // The update asks the service to skip images already on disk.
        assertTrue(download.getBooleanExtra(EGuideDownloaderService.EXTRA_SKIP_EXISTING_IMAGES, false))
    }

    @Test
    fun j20_draftMode() {
        agreeAndConfigure()
        logIn("editor", "editor-token-9")
        val homeCtl = startHome()
        val home = homeCtl.get()
        shadowOf(home).clickMenuItem(R.id.menu_settings)
        // Home is paused while settings runs and resumed after the switch, as it would be on
        // return.
        homeCtl.pause()
        val settings = startNext(SettingsActivity::class.java).get()
        val draft = (settings.supportFragmentManager.fragments.first() as SettingsFragment)
            .findPreference<SwitchPreferenceCompat>(SettingsFragment.PREF_EGUIDE_DRAFT)!!
        waitUntil { draft.isVisible }
        draft.performClick()
        homeCtl.resume()
        // After resume the grid shows the draft's sections. The checks below then find the draft
        // request with the editor's header, the draft indicator and the update menu item.
        waitUntil { visibleTexts(home.findViewById(R.id.grid)) == listOf("Airway", "Recovery (draft)") }
        assertTrue(backend.requests.any { it.path == "/api/v2/eguide/$slug/draft/" && it.authorization == "ApiKey editor:editor-token-9" })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.draftIndicator).visibility)
        assertTrue(shadowOf(home).optionsMenu.findItem(R.id.menu_update_content).isVisible)
    }

    @Test
    fun j21_bottomNavigation() {
        agreeAndConfigure()
        val home = startHome().get()
        val nav = home.findViewById<View>(R.id.bottomNav)
        // The bar's colour is set asynchronously, so the test waits for it.
        waitUntil { (nav.background as? ColorDrawable)?.color == 0xFF1F4E79.toInt() }
        // The button for the current screen is activated: home here, info in the information list.
        assertTrue(nav.findViewById<View>(R.id.btnHome).isActivated)
        home.findViewById<View>(R.id.btnInfo).performClick()
        val info = startNext(InformationListActivity::class.java).get()
        assertTrue(info.findViewById<View>(R.id.btnInfo).isActivated)
        info.findViewById<View>(R.id.btnBookmarks).performClick()
        val bookmarks = startNext(BookmarksActivity::class.java).get()
        bookmarks.findViewById<View>(R.id.btnHome).performClick()
        // The home button carries the current slug back to home.
        assertEquals(slug, next(HomeActivity::class.java).getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG))
    }
}
