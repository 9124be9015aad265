/*
 * Tests the account manager's auth string and logout, how backends are chosen from URLs and
 * objects, the grouping and filtering of the hierarchical eGuide adapter, and the list screens
 * when there is no connection and no stored list. guide() builds an EGuide from JSON. Its name,
 * slug, institution and group ids are derived from the id and group names, so the expected lists
 * below can be read off the arguments.
 */
package com.zalvalor.eguide

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.api.LegacyBackend
import com.zalvalor.eguide.api.QmsBackend
import com.zalvalor.eguide.api.getBackend
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.eguide_list.HierarchicalEGuideAdapter
import com.zalvalor.eguide.eguide_list.InstitutionListActivity
import com.zalvalor.eguide.login.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesListTest {
    private val app get() = RuntimeEnvironment.getApplication() as MegApplication

    /**
     * Only id 2 is login-required. Each group's id is its name's hashCode, so the same group name
     * gives the same group across guides. The names are "G$id" and the slugs "g$id".
     */
    private fun guide(id: Int, keywords: String, vararg groups: String) = GsonRequest.gson.fromJson("""{"id":$id,"name":"G$id",
        "slug":"g$id","login_required":${id == 2},"keywords":"$keywords","institution":{"id":$id,"name":"I$id",
        "groups":[${groups.joinToString { """{"id":${it.hashCode()},"name":"$it","slug":"$it"}""" }}]}}""", EGuide::class.java)

    @Test fun accountManager_authStringAndLogout() {
        val account = app.accountManager
        // Throws before any login. A login without a key uses the token ("ApiKey nurse:t1"), and a
        // login with a key uses the key ("ApiKey old:k1").
        assertThrows(AccountManager.NotLoggedInException::class.java) { account.getAuthString() }
        account.setUserLoggedIn(LoginResponse("nurse", null, "t1", setOf("g2"), arrayOf()))
        assertEquals("ApiKey nurse:t1", account.getAuthString())
        account.setUserLoggedIn(LoginResponse("old", "k1", "t1", setOf("g2"), arrayOf()))
        assertEquals("ApiKey old:k1", account.getAuthString())
        // g2 is login-required but accessible because its slug is in the accessible set. After
        // logOut it is not, while non-login-required g1 stays accessible.
        assertTrue(account.isEguideAccessible(guide(2, "")))
        app.eGuideManager.setEGuideDraft("g2", true)
        account.logOut()
        // logOut also clears the draft flag set for g2.
        assertFalse(app.eGuideManager.isDraftEGuide("g2") || account.isLoggedIn() || account.isEguideAccessible(guide(2, "")))
        assertTrue(account.isEguideAccessible(guide(1, "")))
    }

    @Test fun getBackend_layoutAndNames() {
        // The first URL maps to LegacyBackend, with the host as its name and the legacy path
        // layout. A URL given with a name maps to QmsBackend with /api/v2 paths.
        val legacy = getBackend("https://eguides.zalvalor.com")
        assertTrue(legacy is LegacyBackend)
        assertEquals("eguides.zalvalor.com", legacy.name)
        assertEquals("https://eguides.zalvalor.com/api-v2/push-message/", legacy.pushMessageList)
        assertEquals("https://eguides.zalvalor.com/get_eguide_current_version_json/x/", legacy.getEguideCurrentVersion("x"))
        val qms = getBackend("https://qms.example.org", "Q")
        assertTrue(qms is QmsBackend)
        assertEquals("https://qms.example.org/api/v2/push-messages/", qms.pushMessageList)
        assertEquals("https://qms.example.org/api/v2/eguide/x/draft/", qms.getEguideDraftVersion("x"))
        val api = app.api
        // Until another backend is chosen, the current backend has the same base URL as the first
        // one.
        assertEquals(legacy.baseUrl, api.currentBackend.baseUrl)
        val url = BuildConfig.BACKEND_URLS[0][1]
        assertEquals("Stand-in", api.getBackendForUrl(url).name)
        // A group whose site_domain is the host of the configured URL selects that backend. An
        // eGuide whose institution has no site_domain maps to the first backend.
        val group = GsonRequest.gson.fromJson("""{"id":1,"site_domain":"${url.removePrefix("https://")}"}""", InstitutionGroup::class.java)
        api.setCurrentBackend(api.getBackendForObj(group))
        assertEquals("Stand-in", api.currentBackend.name)
        assertEquals("$url/api/v2/login/", api.currentBackend.login)
        assertEquals("eguides.zalvalor.com", api.getBackendForObj(guide(1, "")).name)
    }

    @Test fun hierarchicalAdapter_groupingAndFilter() {
        // Ungrouped guides come first, then the groups in name order, each followed by its guides,
        // so G1 is listed under both Alpha and Beta. The last argument is the accessible slug set,
        // here empty.
        val adapter = HierarchicalEGuideAdapter(app, listOf(guide(1, "heart", "Beta", "Alpha"), guide(2, "lung"), guide(3, "kidney", "Alpha")), setOf())
        fun items(a: HierarchicalEGuideAdapter = adapter) = (0 until a.count).map { a.getItem(it).toString() }
        // Filtering is asynchronous, so this waits for the completion callback.
        fun filter(q: String, a: HierarchicalEGuideAdapter = adapter) { var done = false; a.filter.filter(q) { done = true }; waitUntil { done } }
        assertEquals(listOf("G2", "Alpha", "G1", "G3", "Beta", "G1"), items())
        adapter.add(listOf(guide(4, "liver", "Beta")))
        // Added guides join their groups, so G4 appears at the end of Beta.
        assertEquals(listOf("G2", "Alpha", "G1", "G3", "Beta", "G1", "G4"), items())
        // Matching ignores case and checks keywords, so only G3 remains, under its group Alpha.
        filter("KIDNEY")
        assertEquals(listOf("Alpha", "G3"), items())
        // "bet" matches the group Beta, which keeps all of its guides. G1 is then also shown under
        // Alpha.
        filter("bet")
        assertEquals(listOf("Alpha", "G1", "Beta", "G1", "G4"), items())
        // A blank query brings back all 7 rows.
        filter(" ")
        assertEquals(7, adapter.count)
        assertEquals(R.drawable.ic_locked, adapter.getAccessIcon(guide(2, "")))
        // With false as the last argument the list is flat, with no group headers. g2 shows as
        // unlocked because its slug is in the accessible set.
        val flat = HierarchicalEGuideAdapter(app, listOf(guide(1, "", "Beta"), guide(2, "")), setOf("g2"), false)
        assertEquals(listOf("G1", "G2"), items(flat))
        assertEquals(R.drawable.ic_unlocked, flat.getAccessIcon(guide(2, "")))
        filter("G1", flat)
        // After add, all three guides are listed even though a filter was applied earlier.
        flat.add(listOf(guide(3, "")))
        assertEquals(listOf("G1", "G2", "G3"), items(flat))
    }

    @Test fun noConnection_withoutStoredListShowsError() {
        // Completing the walkthrough and clearing the institution group lets both list screens
        // open directly and fetch their lists. No server is running here.
        app.isWalkthroughComplete = true
        app.institutionManager.setInstitutionGroup(null)
        val institutions = Robolectric.buildActivity(InstitutionListActivity::class.java).setup().get()
        val eGuides = Robolectric.buildActivity(EGuideListActivity::class.java).setup().get()
        val error = institutions.findViewById<TextView>(R.id.tvError)
        val empty = eGuides.findViewById<TextView>(R.id.empty)
        // The list's empty view is only attached once loading has failed, so the test waits for
        // that as well as for the error text.
        waitUntil { error.visibility == View.VISIBLE && eGuides.findViewById<ListView>(R.id.list).emptyView != null }
        assertEquals(app.getString(R.string.error_no_internet_connection), error.text.toString())
        assertEquals(error.text.toString(), empty.text.toString())
    }
}
