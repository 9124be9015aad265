/*
 * Drives whole screens under Robolectric against a stub backend, checking three features: the
 * offline-copy switch with its downloader service, the push-message list with opened
 * notifications, and analytics reporting. setUp starts a BackendServer and tearDown stops whatever
 * server `backend` holds once background work ends. A test that stops the server part-way must
 * start a new one, so that tearDown has a live server to stop. The helpers build intents carrying
 * the backend URL and eGuide slug, take started activities off the shadow application, and search
 * view trees. Inside each test the steps depend on state stored by the steps before them.
 */
package com.zalvalor.eguide

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.preference.SwitchPreferenceCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import com.urbanairship.UAirship
import com.urbanairship.push.NotificationInfo
import com.urbanairship.push.PushMessage
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.getDownloadedImageFile
import com.zalvalor.eguide.eguide.getEGuideContentFile
import com.zalvalor.eguide.eguide.getEGuideMetaFile
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.settings.SettingsFragment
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
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class OfflinePushAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication() as MegApplication
    private val slug = "mater-anaesthesia"
    /**
     * The second element of the first BACKEND_URLS entry. It is sent as the backend extra and is
     * also the prefix of the asset and banner URLs compared below.
     */
    private val baseUrl = BuildConfig.BACKEND_URLS[0][1]
    /**
     * lateinit and var because j14_offlineCopy replaces it after stopping the server, and tearDown
     * stops the current value.
     */
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = startBackend()
    }

    @After
    fun tearDown() = backend.stopAfterBackgroundWork()

    /**
     * Every screen opened here gets the same backend URL and slug, so all screens read one eGuide
     * from one server.
     */
    private fun intent(cls: Class<*>) = Intent(app, cls)
        .putExtra(BaseActivity.EXTRA_BACKEND_URL, baseUrl).putExtra(BaseActivity.EXTRA_EGUIDE_SLUG, slug)

    /** The next activity started of that class, or the next browser intent for null. */
    private fun started(cls: Class<*>?) = generateSequence { shadowOf(app).nextStartedActivity }
        .first { if (cls == null) it.action == Intent.ACTION_VIEW else it.component?.className == cls.name }

    /**
     * Depth-first search that returns the receiver itself when it matches, or else the first match
     * among its children in child order. A non-matching leaf that is not a ViewGroup gives null.
     * It finds widgets such as the push switch and the SearchView without looking up an id.
     */
    private fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(cls) } }

    @Test
    fun j14_offlineCopy() {
        // fragments[0] is cast straight to SettingsFragment, so the settings screen must put that
        // fragment first or the cast throws.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent(SettingsActivity::class.java)).setup().get()
        val offline = (settings.supportFragmentManager.fragments[0] as SettingsFragment)
            .findPreference<SwitchPreferenceCompat>(SettingsFragment.PREF_OFFLINE_ACCESS)!!
        val dao = app.database.getDownloadedContentDao()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Null until the downloader has posted its notification, so comparing it with a string is
        // a safe poll.
        fun title() = notifications.getNotification(EGuideDownloaderService.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TITLE)
        // Takes the service intent started by the last switch click and runs create and then
        // onStartCommand with flags 0 and start id 1. It therefore has to follow a click that
        // started the service.
        fun download() = Robolectric.buildService(EGuideDownloaderService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        // Offline off while downloading: the download stops and what the delete query selects is deleted.
        offline.performClick()
        // The first click has turned offline access on, which queued the service intent that this
        // call runs.
        download()
        // Responses reach the worker only through the main looper, so the download waits after its meta.
        repeat(1500) { if (!app.getEGuideMetaFile(slug).exists()) Thread.sleep(10) }
        // Gives the delete query a row to select for this slug, so the emptiness check below shows
        // that the row was removed rather than never present.
        offMain { dao.addContent(DownloadedContent(slug, "$slug/assets/thirdPartyContent/logo.png", "$baseUrl/logo.png", 10)) }
        // The second click turns offline access off while the download is still running.
        offline.performClick()
        // Waits for both the failure title and a toast, because they arrive separately. The toast
        // is only compared once it exists.
        waitUntil { title() == app.getString(R.string.download_failed, slug) && ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.eguide_deleted), ShadowToast.getTextOfLatestToast())
        assertTrue(offMain { dao.getEGuideUniqueContent(slug) }.isEmpty())
        assertTrue(!app.getEGuideContentFile(slug).exists() && !offline.isChecked)

        // The third click turns offline access on again and queues a fresh service intent for
        // download() to run to completion.
        offline.performClick()
        download()
        // A longer 30 s limit, because the whole eGuide is downloaded. The "downloaded" summary is
        // the signal that the download has completed.
        waitUntil(30000) { offline.summaryOn == app.getString(R.string.offline_access_description_downloaded) }
        assertEquals(app.getString(R.string.download_finished, slug), title())
        assertTrue(offline.isChecked)
        assertTrue(app.getEGuideContentFile(slug).exists() && offMain { dao.getDownloadedSize(slug) } > 0)
        // The banner is stored under the path derived from its full URL, which is baseUrl plus the
        // media path.
        assertTrue(app.getDownloadedImageFile("$baseUrl/media/banners/anaesthesia.png").exists())

        // From storage, with its banner, while the backend is down.
        backend.stop()
        // With the server down and the in-memory copy dropped, home can only get its content from
        // the stored download.
        app.eGuideLoader.removeFromCache(slug)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent(HomeActivity::class.java)).setup().get()
        waitUntil { home.findViewById<View>(R.id.imgBanner).visibility == View.VISIBLE }
        // Three grid items come from the stored content alone.
        assertEquals(3, home.findViewById<GridView>(R.id.grid).adapter.count)
        // Restarted so that tearDown has a running server to stop.
        backend = startBackend()
    }

    @Test
    fun j16_pushMessages() {
        // Clicking the messages menu item only records an intent, so started() fetches it and the
        // list screen is built from it by hand.
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent(HomeActivity::class.java)).setup().get()
        shadowOf(home).clickMenuItem(R.id.menu_messages)
        val messages = Robolectric.buildActivity(PushMessageListActivity::class.java,
            started(PushMessageListActivity::class.java)).setup().get()
        val list = messages.findViewById<ListView>(R.id.list)
        // The list fills asynchronously, so the test waits for the three messages the backend
        // returns.
        waitUntil { list.adapter?.count == 3 }
        // The list request carries the slug as a GET parameter, encoded form-style with a trailing
        // "&" after each pair.
        assertEquals("eguide__slug=$slug&", backend.requests.last { it.path == "/api/v2/push-messages/" }.query)
        // The second text line of each row shows the message target, which here is a section, an
        // information page and a web link, in that order.
        assertEquals(listOf("Difficult airway", "References", "https://example.org/airway-news"),
            (0 until 3).map { list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text2).text.toString() })

        // The row position picks the target. Row 0 opens SectionActivity, row 1 opens
        // InformationDetailActivity, and row 2 sends an ACTION_VIEW intent, which started(null)
        // picks out.
        list.performItemClick(null, 0, 0)
        assertEquals("difficult-airway", started(SectionActivity::class.java).getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        list.performItemClick(null, 1, 0)
        assertEquals("references", started(InformationDetailActivity::class.java).getStringExtra("information-slug"))
        list.performItemClick(null, 2, 0)
        assertEquals(Uri.parse("https://example.org/airway-news"), started(null).data)

        val channel = UAirship.shared().channel
        // The switch is found by type, because it is the first SwitchCompat in the window's view
        // tree.
        val push = messages.window.decorView.find(SwitchCompat::class.java)!!
        push.performClick()
        // Turning the switch on adds the slug as a channel tag, and turning it off removes the
        // tag.
        assertTrue(push.isChecked && slug in channel.tags)
        push.performClick()
        assertTrue(slug !in channel.tags)

        val listener = UAirship.shared().pushManager.notificationListener!!
        // An opened notification with "sectionid" opens that section. One with "web_link" opens
        // the browser on the link.
        listener.onNotificationOpened(NotificationInfo(PushMessage(bundleOf("eguide_slug" to slug, "sectionid" to "cico"))))
        assertEquals("cico", started(SectionActivity::class.java).getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        listener.onNotificationOpened(NotificationInfo(PushMessage(bundleOf("eguide_slug" to slug, "web_link" to "https://example.org/news"))))
        assertEquals(Uri.parse("https://example.org/news"), started(null).data)
    }

    @Test
    fun j22_analytics() {
        // Cleared first so that the later index-based asserts see only the events from this test.
        val events = FirebaseAnalytics.getInstance(app).events.apply { clear() }
        // Parses each analytics POST body into a model_name to model_object_id pair, keeping the
        // order of the requests.
        fun views() = backend.requests.filter { it.path == "/api/v2/analytics/" }.map {
            JsonParser.parseString(it.body).asJsonObject.let { o -> o["model_name"].asString to o["model_object_id"].asInt }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent(HomeActivity::class.java)).setup().get()
        waitUntil { views() == listOf("eguide" to 1) }
        // submit = true triggers the search, which logs a "search" event carrying the query as its
        // label.
        home.window.decorView.find(SearchView::class.java)!!.setQuery("tube", true)
        // Opening section "airway" sends a second view, for section id 101, after the eGuide view.
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, slug, "airway")).setup()
        waitUntil { views() == listOf("eguide" to 1, "section" to 101) }

        // Each event records the screen it came from: "Home Screen" for the home view and the
        // search, and the activity name for the section.
        assertEquals(listOf("eguide_screen_view" to "Home Screen", "search" to "Home Screen", "eguide_screen_view" to "SectionActivity"),
            events.map { it.first to it.second!!.getString("screen_name") })
        assertEquals(listOf(slug, slug, slug), events.map { it.second!!.getString("eguide_slug") })
        assertEquals("tube", events[1].second!!.getString("label"))
        assertEquals("airway", events[2].second!!.getString("section_slug"))
    }
}
