/*
 * Tests the eGuide manager's disclaimer and draft state and HomeActivity's failure paths against a
 * stub backend serving a copy of the backend data. Each instance gets its own copy, so a test can
 * edit content files without affecting other tests. load() drops the cached eGuide before each
 * fetch so that edits to the served files are seen. homeFails() waits for home to finish and
 * returns the screen it opened.
 */
package com.zalvalor.eguide

import android.content.Intent
import android.view.View
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesHomeTest {
    /**
     * A per-instance copy that the disclaimer test rewrites on disk.
     */
    private val data = copyBackendData()
    private lateinit var backend: BackendServer
    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MegApplication

    /**
     * A fresh server on this test's data, and the first backend selected, before each test.
     */
    @Before fun setUp() { backend = startBackend(data); app.api.setCurrentBackend(app.api.backends[0]) }
    @After fun tearDown() = backend.stopAfterBackgroundWork()

    /**
     * Clearing the cache forces a real fetch, so the result reflects the current files.
     */
    private fun load(slug: String): EGuideContent {
        app.eGuideLoader.removeFromCache(slug)
        var content: EGuideContent? = null
        app.eGuideLoader.loadEGuideAsync(slug, null) { c, _ -> content = c }
        waitUntil { content != null }
        return content!!
    }

    /** Opens home on the eGuide and returns the next screen it starts. */
    private fun homeFails(slug: String): Pair<HomeActivity, Intent> {
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, slug)).setup().get()
        // Home finishes on each failure path, so the wait ends once the failure has been handled.
        waitUntil { home.isFinishing }
        return Pair(home, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun eGuideManager_disclaimerLapsesWithItsText_draftSet() {
        val manager = app.eGuideManager
        // The agreement is tied to the disclaimer text. Rewriting one sentence in the content file
        // makes the same eGuide report that it is not agreed.
        manager.setDisclaimerAgreed(load("mater-anaesthesia").getTermsAndConditions()!!)
        assertTrue(manager.isTermsAndConditionsAgreed(load("mater-anaesthesia")))
        val content = File(data, "content/mater-anaesthesia.json")
        content.writeText(content.readText().replace("Check doses before use.", "Check doses and allergies before use."))
        assertFalse(manager.isTermsAndConditionsAgreed(load("mater-anaesthesia")))
        // northside-pharmacy counts as agreed even though setDisclaimerAgreed was never called for
        // it.
        assertTrue(manager.isTermsAndConditionsAgreed(load("northside-pharmacy")))

        // Draft flags are kept per slug, and logOut clears the flags that remain.
        manager.setEGuideDraft("mater-anaesthesia", true)
        manager.setEGuideDraft("northside-pharmacy", true)
        manager.setEGuideDraft("mater-anaesthesia", false)
        assertFalse(manager.isDraftEGuide("mater-anaesthesia"))
        assertTrue(manager.isDraftEGuide("northside-pharmacy"))
        app.accountManager.logOut()
        assertFalse(manager.isDraftEGuide("northside-pharmacy"))
    }

    @Test
    fun home404_unknownEGuideReturnsToListWithToast() {
        // An unknown slug sends the user back to the eGuide list, shows a toast naming the slug,
        // and leaves no eGuide selected.
        val (_, next) = homeFails("no-such-eguide")
        assertEquals(EGuideListActivity::class.java.name, next.component!!.className)
        assertEquals("eGuide \"no-such-eguide\" was not found.", ShadowToast.getTextOfLatestToast())
        assertFalse(app.eGuideManager.isEGuideSelected())
    }

    @Test
    fun homeNetworkError_showsErrorAndHidesProgress() {
        // With the server down before home opens, the load fails. The error view is shown and the
        // progress view is gone.
        backend.stop()
        val home = Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, "mater-anaesthesia")).setup().get()
        waitUntil { home.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.progress).visibility)
        // Restarted so that tearDown has a running server to stop.
        backend = startBackend(data)
    }

    @Test
    fun home401_loginRequiredEGuideLogsOutAndOpensLogin() {
        // The token given here does not get the login-required eGuide loaded. Home instead logs
        // out and opens LoginActivity with the slug and an intent back to HomeActivity.
        app.accountManager.setUserLoggedIn(LoginResponse("nurse", null, "expired-token", setOf("mater-icu-protocols"), arrayOf()))
        val (_, next) = homeFails("mater-icu-protocols")
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("mater-icu-protocols", next.getStringExtra("eguide-slug"))
        assertEquals(HomeActivity::class.java.name, next.getParcelableExtra<Intent>(LoginActivity.EXTRA_NEXT_INTENT)!!.component!!.className)
        assertFalse(app.accountManager.isLoggedIn())
    }
}
