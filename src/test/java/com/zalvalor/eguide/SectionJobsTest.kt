package com.zalvalor.eguide

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.models.Team
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.search.SearchResult
import com.zalvalor.eguide.section.JavaScriptListener
import com.zalvalor.eguide.section.SectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import java.io.File
import java.util.Base64

/** Records Up navigation, which Robolectric leaves to a system service it does not run. */
@Implements(Activity::class)
class UpRecordingShadow : ShadowActivity() {
    /**
     * Stores the intent in the shared companion field and reports success, so a test can read
     * where Up would have gone after clicking the home item.
     */
    @Implementation fun navigateUpTo(intent: Intent): Boolean { up = intent; return true }
    /**
     * The field lives in the companion, so it is shared by every activity and every test in the
     * JVM.
     */
    companion object { var up: Intent? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpRecordingShadow::class])
class SectionJobsTest {
    private lateinit var backend: BackendServer
    /**
     * The application is looked up on every access rather than cached, so it always names the
     * current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MegApplication
    private val url = BuildConfig.BACKEND_URLS[0][1]

    @Before fun start() { backend = startBackend(); app.api.setCurrentBackend(app.api.backends[0]) }
    @After fun stop() = backend.stopAfterBackgroundWork()

    /** Home of the default eGuide with its terms agreed and intro done, as the app records them. */
    private fun home(data: Uri? = null): HomeActivity {
        var loaded = false
        // The callback records the eGuide's Android terms as agreed; the !! relies on the fixture
        // having such terms.
        app.eGuideLoader.loadEGuideAsync("mater-anaesthesia", null) { c, _ ->
            app.eGuideManager.setDisclaimerAgreed(c.getTermsAndConditions()!!); loaded = true }
        // loaded is set on the main looper, which waitUntil pumps.
        waitUntil { loaded }
        // Marking the eGuide as configured before building HomeActivity is what lets the activity
        // open straight on the eGuide, as the doc comment says.
        app.eGuideManager.setEGuideConfigured("mater-anaesthesia")
        // The ACTION_VIEW intent carries the optional deep link; j17 passes one.
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_VIEW, data)).setup().get()
        waitUntil { home.findViewById<GridView>(R.id.grid).adapter != null }
        return home
    }

    /**
     * Waits until the activity either finishes (access refused) or fills its list, so both
     * outcomes return.
     */
    private fun section(intent: Intent): SectionActivity =
        Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get().also { s ->
            waitUntil { s.isFinishing || s.findViewById<ListView>(R.id.list).adapter != null } }

    private fun section(slug: String) = section(SectionActivity.createIntent(app, "mater-anaesthesia", slug))

    /**
     * Robolectric removes the intent it returns, so successive calls yield successive started
     * activities.
     */
    private fun next(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * Rows with a null item are skipped, so indexes into items do not match list positions;
     * performItemClick(2) below opens the first entry of items.
     */
    private val ListView.items get() = (0 until adapter.count).mapNotNull { adapter.getItem(it)?.toString() }
    private fun web(a: Activity) = a.findViewById<WebView>(R.id.web)
    /**
     * This is the object the section page registers under the name "app" for its scripts.
     */
    private fun bridge(a: Activity) = shadowOf(web(a)).getJavascriptInterface("app") as JavaScriptListener

    private fun bookmarkRows(): List<String> {
        var rows = listOf<String>()
        // Room refuses the main thread, so the query runs on a new thread; join() makes rows
        // visible here.
        Thread { rows = app.database.getBookmarkDao().getBookmarks("mater-anaesthesia").map { it.sectionSlug } }
            .apply { start(); join() }
        return rows
    }

    @Test fun j04_readSection() {
        // Up while the eGuide is still loading takes the default Up.
        shadowOf(Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, "mater-anaesthesia", "cico"))
            .create().get()).clickMenuItem(android.R.id.home)
        val home = home()
        shadowOf(home.findViewById<GridView>(R.id.grid)).performItemClick(0)
        val airway = section(next(home))
        val list = airway.findViewById<ListView>(R.id.list)
        // Position 0 is the section header.
        val header = list.adapter.getView(0, null, list) as TextView
        assertEquals("Airway", header.text.toString())
        assertEquals(0xFFB03A2E.toInt(), (header.background as ColorDrawable).color)
        // The header's left icon arrives asynchronously, so this waits for it.
        waitUntil { header.compoundDrawables[0] != null }
        // The section body reaches the WebView through loadDataWithBaseURL.
        assertTrue(shadowOf(web(airway)).lastLoadDataWithBaseURL.data.contains("<h2>Airway assessment</h2>"))
        assertEquals(listOf("Difficult airway", "Theatre team checklist"), list.items)

        shadowOf(list).performItemClick(2)
        val difficult = section(next(airway))
        // Up from Difficult airway targets its parent, airway.
        shadowOf(difficult).clickMenuItem(android.R.id.home)
        assertEquals("airway", UpRecordingShadow.up!!.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))

        // An anonymous user opening paediatric-doses is sent to LoginActivity with a toast.
        val doses = section("paediatric-doses")
        assertEquals(LoginActivity::class.java.name, next(doses).component!!.className)
        assertEquals("Log in to view Paediatric doses.", ShadowToast.getTextOfLatestToast())
        // After this login, the checklist is still refused: the activity finishes at once with a
        // toast.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", null, "editor-token-9",
            setOf("mater-anaesthesia"), arrayOf(Team("Education", 2))))
        val checklist = section("theatre-team-checklist")
        assertTrue(checklist.isFinishing)
        assertEquals("You have no permission to view Theatre team checklist.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun j05_bookmarks() {
        val airway = section("airway")
        // The bookmark item appears only once the section has loaded, so the click waits for it.
        waitUntil { shadowOf(airway).optionsMenu?.findItem(R.id.menu_bookmark_add)?.isVisible == true }
        shadowOf(airway).clickMenuItem(R.id.menu_bookmark_add)
        // The database is polled, since the insert happens off the main thread.
        waitUntil { bookmarkRows() == listOf("airway") }
        airway.findViewById<View>(R.id.btnBookmarks).performClick()
        // The controller is kept so that the activity's lifecycle can be driven later.
        val controller = Robolectric.buildActivity(BookmarksActivity::class.java, next(airway)).setup()
        val list = controller.get().findViewById<ListView>(R.id.list)
        waitUntil { list.adapter?.count == 1 }
        assertEquals(listOf("Airway"), list.items)
        shadowOf(list).performItemClick(0)
        assertEquals("airway", next(controller.get()).getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))

        assertTrue(shadowOf(airway).optionsMenu.findItem(R.id.menu_bookmark_remove).isVisible)
        shadowOf(airway).clickMenuItem(R.id.menu_bookmark_remove)
        waitUntil { bookmarkRows().isEmpty() }
        // Passing through pause and resume makes the list reload after the removal, leaving it
        // empty and showing the empty view.
        controller.pause().resume().postResume()
        waitUntil { list.adapter?.count == 0 }
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.empty).visibility)
    }

    @Test fun j06_search() {
        val home = home()
        (shadowOf(home).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery("TION", true)
        val search = Robolectric.buildActivity(SearchActivity::class.java, next(home)).setup().get()
        val list = search.findViewById<ListView>(R.id.list)
        waitUntil { list.adapter != null }
        val row = list.adapter.getView(1, null, list)
        assertEquals("Drugs - 1 matches", row.findViewById<TextView>(android.R.id.text1).text.toString())
        val snippet = row.findViewById<TextView>(android.R.id.text2).text as Spanned
        assertEquals("Induction and emergency drugs.", snippet.toString())
        // "TION" matched the lowercase "tion" in "Induction": "Induc" fills indexes 0 to 4, so the
        // single highlight span starts at 5.
        assertEquals(5, snippet.getSpanStart(snippet.getSpans(0, snippet.length, BackgroundColorSpan::class.java).single()))
        assertEquals(listOf("Airway", "Drugs"), (0..1).map { (list.adapter.getItem(it) as SearchResult).pathString })

        val difficult = section("difficult-airway")
        (shadowOf(difficult).optionsMenu.findItem(R.id.menu_search).actionView as SearchView).setQuery("oxygen", true)
        val inSection = Robolectric.buildActivity(SearchActivity::class.java, next(difficult)).setup().get()
        val results = inSection.findViewById<ListView>(R.id.list)
        waitUntil { results.adapter != null }
        assertEquals(listOf("Airway > Difficult airway - 1 matches", "Airway > Difficult airway > Can't intubate, can't oxygenate - 1 matches"),
            (0..1).map { results.adapter.getView(it, null, results).findViewById<TextView>(android.R.id.text1).text.toString() })
        shadowOf(results).performItemClick(1)
        val opened = next(inSection)
        assertEquals("cico", opened.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        // The query travels with the opened section as an extra.
        assertEquals("oxygen", opened.getStringExtra(SectionActivity.EXTRA_SEARCH_QUERY))
    }

    @Test fun j17_links() {
        // The deep link given to HomeActivity makes it start InformationDetailActivity for that
        // slug.
        val home = home(Uri.parse("eguide://mater-anaesthesia/information/references"))
        val info = next(home)
        assertEquals(InformationDetailActivity::class.java.name, info.component!!.className)
        assertEquals("references", info.getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG))

        val difficult = section("difficult-airway")
        val client = shadowOf(web(difficult)).webViewClient
        // Hands a link to the WebView client as if it were tapped, then returns the intent that it
        // started.
        fun open(link: String) = next(difficult.also { client.shouldOverrideUrlLoading(web(it), link) })
        assertEquals("cico", open("section://cico").getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        // A mailto link becomes ACTION_SEND, with the address in EXTRA_EMAIL and the decoded
        // subject, where %20 turns into a space.
        val mail = open("mailto:airway-lead@example.org?subject=Difficult%20airway")
        assertEquals(listOf(Intent.ACTION_SEND, "airway-lead@example.org", "Difficult airway"),
            listOf(mail.action, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single(), mail.getStringExtra(Intent.EXTRA_SUBJECT)))
        for ((link, browsed) in listOf("newtab:https://example.org/airway-guidelines" to "https://example.org/airway-guidelines",
                "https://example.org/files/airway-algorithm.pdf" to null, "https://example.org/airway" to null))
            // A newtab: prefix is stripped before opening; any other link is opened as given.
            assertEquals(browsed ?: link, open(link).data.toString())

        val linked = open("$url/link/eguide/mater-anaesthesia/section/cico/")
        app.api.setCurrentBackend(app.api.defaultBackend)
        app.eGuideLoader.removeFromCache("mater-anaesthesia")
        val cico = section(linked)
        val list = cico.findViewById<ListView>(R.id.list)
        assertEquals("Can't intubate, can't oxygenate", (list.adapter.getView(0, null, list) as TextView).text.toString())
        assertEquals("Stand-in", app.api.currentBackend.name)
    }

    @Test fun j18_imageViewer() {
        val airway = section("airway")
        bridge(airway).onImageClicked("$url/media/sections/airway-diagram.png")
        val fromUrl = Robolectric.buildActivity(ImageActivity::class.java, next(airway)).setup().get()
        waitUntil { fromUrl.findViewById<ImageView>(R.id.img).drawable != null }
        assertTrue(backend.requests.any { it.path == "/media/sections/airway-diagram.png" })

        val png = File(System.getProperty("backend.data"), "media/sections/airway-diagram.png").readBytes()
        // The same PNG, sent as a base64 data URI, must decode to an image of the same width.
        bridge(airway).onImageClicked("data:image/png;base64," + Base64.getEncoder().encodeToString(png))
        val fromData = Robolectric.buildActivity(ImageActivity::class.java, next(airway)).setup().get()
        assertEquals(fromUrl.findViewById<ImageView>(R.id.img).drawable.intrinsicWidth,
            fromData.findViewById<ImageView>(R.id.img).drawable.intrinsicWidth)
    }

    @Test fun j19_tableViewer() {
        val airway = section("airway")
        val table = "<table><caption>Tube sizes</caption><tr><td>Adult male</td><td>8.0</td></tr></table>"
        // The table HTML and caption go to TableActivity, which sets its title, loads the HTML
        // into its WebView with other markup before it, and turns on zoom controls.
        bridge(airway).onTableClicked(table, "Tube sizes")
        val viewer = Robolectric.buildActivity(TableActivity::class.java, next(airway)).setup().get()
        waitUntil { viewer.title == "Tube sizes" }
        assertTrue(shadowOf(web(viewer)).lastLoadDataWithBaseURL.data.endsWith(table))
        assertTrue(web(viewer).settings.builtInZoomControls)
    }
}
