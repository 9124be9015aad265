/*
 * Walks list-style screens under Robolectric, each test against a newly started test backend
 * server: information, about pages, login, institution groups, the eGuide list and the
 * walkthrough. start copies the given intent, points it at the class, adds the backend URL and
 * fully starts the activity. startNext then starts whatever the last action launched, with that
 * activity's own intent. Two tests stop the backend partway and check that lists rebuilt from
 * stored data keep their row count when a later connection error arrives.
 */
package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import com.urbanairship.UAirship
import com.android.volley.NoConnectionError
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.eguide_list.InstitutionListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.information.AboutEGuideActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.walkthrough.WalkthroughActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class ListJobsTest {
    private lateinit var backend: BackendServer
    private val app get() = RuntimeEnvironment.getApplication() as MegApplication
    /**
     * An intent that only carries the eGuide slug extra; start copies it before each use.
     */
    private val slug = Intent().putExtra(BaseActivity.EXTRA_EGUIDE_SLUG, "mater-anaesthesia")

    @Before fun setUp() { backend = startBackend() }
    @After fun tearDown() = backend.stopAfterBackgroundWork()

    /**
     * Copying leaves the shared slug intent unchanged when start adds the class and the backend
     * URL.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T = Robolectric.buildActivity(cls,
        Intent(intent).setClass(app, cls).putExtra(BaseActivity.EXTRA_BACKEND_URL, BuildConfig.BACKEND_URLS[0][1])).setup().get()
    @Suppress("UNCHECKED_CAST")
    private fun startNext(): Activity = next().let { start(Class.forName(it.component!!.className) as Class<Activity>, it) }
    private fun next(): Intent = shadowOf(app).nextStartedActivity
    /**
     * Each row's toString, from the given position to the end; from skips leading rows.
     */
    private fun rows(lv: ListView, from: Int = 0) = (from until lv.count).map { lv.getItemAtPosition(it).toString() }
    /**
     * Clicks with a newly built row view instead of a laid-out child.
     */
    private fun click(lv: ListView, pos: Int) = lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, 0)
    /**
     * Returns the list once it holds exactly count rows.
     */
    private fun loadedList(a: Activity, count: Int) = a.findViewById<ListView>(R.id.list).also { lv -> waitUntil { lv.count == count } }

    @Test fun j07_information() {
        val lv = start(InformationListActivity::class.java, slug).findViewById<ListView>(R.id.list)
        waitUntil { lv.adapter != null }
        assertEquals(listOf("Introduction", "Terms and conditions", "About the department", "References",
            "About Mater Anaesthesia", "About the app"), rows(lv))
        // Position 3 is References, whose detail page must contain the reference text.
        click(lv, 3)
        val web = startNext().findViewById<WebView>(R.id.web)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("national airway guideline"))
        // The deep link goes through home once terms are agreed and the eGuide is configured.
        var ready = false
        app.eGuideLoader.loadEGuideAsync("mater-anaesthesia", null) { c, _ ->
            app.eGuideManager.setDisclaimerAgreed(c.getTermsAndConditions()!!)
            app.eGuideManager.setEGuideConfigured(c.slug); ready = true
        }
        waitUntil { ready }
        start(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eguide://mater-anaesthesia/information/references")))
        var link: Intent? = null
        // Home passes the link on by starting the detail screen; the loop keeps the first started
        // activity it sees.
        waitUntil { shadowOf(app).nextStartedActivity?.also { link = it } != null }
        val detail = start(InformationDetailActivity::class.java, link!!)
        waitUntil { detail.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertTrue(shadowOf(detail.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data.contains("Local airway audit"))
        // An unknown information slug closes the detail screen with a not-found toast.
        val unknown = start(InformationDetailActivity::class.java, link!!.putExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG, "nope"))
        waitUntil { unknown.isFinishing }
        assertEquals("Information \"nope\" was not found.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun j08_about() {
        val lv = start(InformationListActivity::class.java, slug).findViewById<ListView>(R.id.list)
        waitUntil { lv.adapter != null }
        // Position 4 opens the eGuide's about page, whose text block holds the version and the
        // changes.
        click(lv, 4)
        val about = startNext()
        val text = about.findViewById<TextView>(R.id.tvAbout)
        waitUntil { about.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals("Mater Anaesthesia", about.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("Mater Anaesthesia (mater-anaesthesia)\nMater Hospital\n\nVersion: 3\n\nChanges:\n" +
            "Version 3: new difficult airway algorithm, updated tube sizes.", text.text.toString())
        // Position 5 opens the about-app page, which lists the push channel ID and the backend in
        // use.
        click(lv, 5)
        val appText = startNext().findViewById<TextView>(R.id.tvAbout).text.toString()
        assertTrue(appText.contains("Push channel ID: ${UAirship.shared().channel.id}\n"))
        assertTrue(appText.endsWith("Backend:\nStand-in\n${BuildConfig.BACKEND_URLS[0][1]}"))
        // A draft shows "Draft" in place of the version.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", null, "editor-token-9", setOf("mater-anaesthesia"), arrayOf()))
        app.eGuideManager.setEGuideDraft("mater-anaesthesia", true)
        // Drops the cached non-draft copy, so the next about page loads the draft.
        app.eGuideLoader.removeFromCache("mater-anaesthesia")
        val draft = start(AboutEGuideActivity::class.java, slug).findViewById<TextView>(R.id.tvAbout)
        waitUntil { draft.text.contains("Version: Draft") }
    }

    @Test fun j09_loginLogout() {
        // This slug is one that j11 shows as locked, so login offers a request button and passes
        // the slug on after success.
        val login = start(LoginActivity::class.java, Intent().putExtra(BaseActivity.EXTRA_EGUIDE_SLUG, "mater-icu-protocols"))
        val request = login.findViewById<View>(R.id.btnRequestLogin)
        // The request button appears once loading is done; clicking it starts an email intent to
        // the expected address.
        waitUntil { request.visibility == View.VISIBLE }
        request.performClick()
        assertArrayEquals(arrayOf("icu-access@example.org"), next().getStringArrayExtra(Intent.EXTRA_EMAIL))
        val user = login.findViewById<EditText>(R.id.editUsername)
        val pass = login.findViewById<EditText>(R.id.editPassword)
        val button = login.findViewById<Button>(R.id.btnLogin)
        button.performClick()
        // An empty username puts the error on the username field.
        assertEquals("Please enter your username.", user.error.toString())
        user.setText("nurse"); pass.setText("wrong"); button.performClick()
        // A wrong password gets the server's rejection on the password field, asynchronously.
        waitUntil { pass.error?.toString() == "Invalid username or password." }
        pass.setText("nurse-pass"); button.performClick()
        waitUntil { login.isFinishing }
        // Login stores the user and the returned token as the auth string.
        assertEquals("ApiKey nurse:nurse-token-1", app.accountManager.getAuthString())
        assertEquals("mater-icu-protocols", next().getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG))
        // Clears the group before opening the eGuide list, as j11 does.
        app.institutionManager.setInstitutionGroup(null)
        shadowOf(start(EGuideListActivity::class.java)).clickMenuItem(R.id.menu_logout)
        assertFalse(app.accountManager.isLoggedIn())
        // After log-out the list is fetched again with no query and no authorization header.
        waitUntil { backend.requests.any { it.path.endsWith("/eguide/") && it.query == null && it.authorization == null } }
    }

    @Test fun j10_pickInstitutionGroup() {
        // Marked complete so the institution list does not start the walkthrough, as it does in
        // j12.
        app.isWalkthroughComplete = true
        val institutions = start(InstitutionListActivity::class.java)
        // Four rows; rows from position 1 are the three group names.
        val lv = loadedList(institutions, 4)
        assertEquals(listOf("Mater Health", "Northside Clinics", "Regional Training"), rows(lv, 1))
        // Position 2 is the second group: picking it stores its slug and opens its eGuide list,
        // titled with the group's name.
        click(lv, 2)
        assertEquals("northside-clinics", app.institutionManager.getInstitutionGroupSlug())
        val eGuides = startNext()
        assertEquals(listOf("Northside Pharmacy"), rows(loadedList(eGuides, 1)))
        waitUntil { eGuides.title == "Northside Clinics" }
        shadowOf(institutions).clickMenuItem(R.id.menu_all_eguides)
        // Show all eGuides keeps a group selected while flagging that all eGuides are shown.
        assertTrue(app.institutionManager.showingAllEGuides() && app.institutionManager.isInstitutionGroupSelected())
        assertEquals(EGuideListActivity::class.java.name, next().component!!.className)
        backend.stop()
        // With the backend stopped, the list is rebuilt from the groups stored earlier.
        val offline = start(InstitutionListActivity::class.java)
        assertEquals(listOf("Mater Health", "Northside Clinics", "Regional Training"), rows(loadedList(offline, 4), 1))
        // A second backend's request failing as well adds the stored list no more.
        offline.onErrorResponse(NoConnectionError())
        drainBackgroundWork()
        // Still four rows, so the late error did not add the stored list again.
        assertEquals(4, offline.findViewById<ListView>(R.id.list).count)
    }

    @Test fun j11_eGuideList() {
        // With no group chosen, the list has seven rows, and one name appears at positions 4 and
        // 6.
        app.institutionManager.setInstitutionGroup(null)
        val list = start(EGuideListActivity::class.java)
        val lv = loadedList(list, 7)
        assertEquals(listOf("Mater Health", "Mater Anaesthesia", "Mater ICU Protocols", "Northside Clinics",
            "Northside Pharmacy", "Regional Training", "Northside Pharmacy"), rows(lv))
        // Index 2 of compoundDrawables is the drawable after the row text, where the lock icon
        // sits.
        fun lock(pos: Int) = lv.adapter.getView(pos, null, lv).findViewById<TextView>(R.id.text).compoundDrawables[2]
        assertEquals(R.drawable.ic_locked, shadowOf(lock(2)).createdFromResId)
        assertNull(lock(1))
        // Opening a locked eGuide starts login.
        click(lv, 2)
        assertEquals(LoginActivity::class.java.name, next().component!!.className)
        (shadowOf(list).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery("dispensing", false)
        waitUntil { lv.count == 4 }
        assertEquals(listOf("Northside Clinics", "Northside Pharmacy", "Regional Training", "Northside Pharmacy"), rows(lv))
        click(lv, 1)
        // Opening an unlocked eGuide passes its slug to the next screen.
        assertEquals("northside-pharmacy", next().getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG))
        val shortcuts = app.getSystemService(ShortcutManager::class.java)
        waitUntil { shortcuts.dynamicShortcuts.size == 3 }
        assertEquals(setOf("Mater Anaesthesia", "Mater ICU Protocols", "Northside Pharmacy"),
            shortcuts.dynamicShortcuts.map { it.shortLabel.toString() }.toSet())
        Thread { app.database.getDownloadedContentDao().addContent(DownloadedContent("mater-anaesthesia", "content.json", "", 1)) }
            .apply { start(); join() }
        backend.stop()
        val offline = start(EGuideListActivity::class.java)
        // Offline, only the downloaded eGuide and the row before it remain.
        assertEquals(listOf("Mater Health", "Mater Anaesthesia"), rows(loadedList(offline, 2)))
        offline.onErrorResponse(NoConnectionError())
        drainBackgroundWork()
        // The late error adds no rows.
        assertEquals(2, offline.findViewById<ListView>(R.id.list).count)
    }

    @Test fun j12_walkthrough() {
        // The walkthrough is not complete, so the institution list starts it.
        start(InstitutionListActivity::class.java)
        val walk = startNext() as WalkthroughActivity
        val btn = walk.findViewById<Button>(R.id.btnNext)
        // Two taps reach the last page, index 2, whose button reads Done.
        btn.performClick(); btn.performClick()
        assertEquals(2, walk.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals("Done", btn.text.toString())
        btn.performClick()
        assertTrue(walk.isFinishing && app.isWalkthroughComplete)
        start(InstitutionListActivity::class.java)
        // Once the walkthrough is complete, a new institution list starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
