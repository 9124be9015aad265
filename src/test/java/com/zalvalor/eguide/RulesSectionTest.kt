/*
 * Checks the rules the eGuide content model applies to the fixture file in the folder named by the
 * backend.data property: which sections each kind of user sees, which disclaimer counts as
 * Android's terms, section colours and parent chains, and the colour the grid adapter paints on
 * tiles. It also checks how a Uri becomes a DeepLink and the text helpers countMatches,
 * makeSnippet and stripHtml. The JSON is parsed with the app's own Gson instance, so fields map as
 * they do in the app.
 */
package com.zalvalor.eguide

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.GridView
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.home.SectionGridAdapter
import com.zalvalor.eguide.login.EGuideUserData
import com.zalvalor.eguide.utils.DeepLink
import com.zalvalor.eguide.utils.asDeepLink
import com.zalvalor.eguide.utils.countMatches
import com.zalvalor.eguide.utils.makeSnippet
import com.zalvalor.eguide.utils.stripHtml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesSectionTest {
    /**
     * With no argument this reads the fixture; given a string it parses that instead, so terms()
     * below can build a minimal content object inline.
     */
    private fun content(json: String = File(System.getProperty("backend.data"), "content/mater-anaesthesia.json").readText()) =
        GsonRequest.gson.fromJson(json, EGuideContent::class.java)

    @Test fun sectionAccess() {
        val eGuide = content()
        // Slugs are joined in the order getAllSections returns them, so every assertion below also
        // checks order.
        fun slugs(user: EGuideUserData) = eGuide.getAllSections(user).joinToString(" ") { it.slug }
        // Set against the next lines, this shows that an anonymous user loses paediatric-doses,
        // theatre-team-checklist, protocols and malignant-hyperthermia.
        val open = "airway difficult-airway cico drugs adult-doses contacts"
        assertEquals(open, slugs(EGuideUserData()))
        assertEquals("airway difficult-airway cico drugs adult-doses paediatric-doses contacts", slugs(EGuideUserData(true, setOf(2), 2)))
        assertEquals("airway difficult-airway cico theatre-team-checklist drugs adult-doses paediatric-doses " +
            "protocols malignant-hyperthermia contacts", slugs(EGuideUserData(true, setOf(1), 3)))
        // A superuser with no other arguments gets exactly the fullest list above.
        assertEquals(slugs(EGuideUserData(true, setOf(1), 3)), slugs(EGuideUserData(superuser = true)))
        // Called on a section, getAllSections gives the section first, then its descendants.
        assertEquals("airway difficult-airway cico", eGuide.getSection("airway")!!.getAllSections().joinToString(" ") { it.slug })
    }

    @Test fun termsColoursAndParents() {
        // Each disclaimer's id is its position in the argument list, so the id returned names the
        // entry that was picked.
        fun terms(vararg platforms: String) = content("""{"disclaimers": [${platforms.withIndex().joinToString {
            """{"id": ${it.index}, "text": "t", "platform": {"slug": "${it.value}"}}""" }}]}""").getTermsAndConditions()?.id
        // The android entry (id 1) wins over the "all" entries on either side of it.
        assertEquals(1, terms("all", "android", "all"))
        // With no android entry, the last "all" entry (id 2) is picked, not the first, and ios is
        // skipped; an ios-only list gives null.
        assertEquals(2, terms("all", "ios", "all"))
        assertNull(terms("ios"))

        val eGuide = content()
        fun color(slug: String) = eGuide.findSectionColor(eGuide.getSection(slug)!!)
        // The hex literals exceed Int's range, so they are Long and need toInt(). difficult-airway
        // and adult-doses share the colours of the airway and drugs tiles below, while cico has
        // its own.
        assertEquals(listOf(0xFF922B21, 0xFFB03A2E, 0xFF1E8449).map { it.toInt() }, listOf(color("cico"), color("difficult-airway"), color("adult-doses")))
        val cico = eGuide.getSection("cico")!!
        // By default the chain runs from the root down and ends with the section itself; with
        // false the section is left out, and a top-level section gives an empty list.
        assertEquals(listOf("airway", "difficult-airway", "cico"), eGuide.getSectionParents(cico).map { it.slug })
        assertEquals(listOf("airway", "difficult-airway"), eGuide.getSectionParents(cico, false).map { it.slug })
        assertEquals(listOf<String>(), eGuide.getSectionParents(eGuide.getSection("contacts")!!, false))
        val app = RuntimeEnvironment.getApplication() as MegApplication
        val squares = SectionGridAdapter(app, arrayOf(eGuide.getSection("airway")!!, eGuide.getSection("drugs")!!), app.volley.imageLoader, "Square")
        // Each tile's background view holds a GradientDrawable, and the default colour of its
        // colour state list is the tile colour.
        val tiles = (0..1).map { squares.getView(it, null, GridView(app)).findViewById<View>(R.id.background).background as GradientDrawable }
        assertEquals(listOf(0xFFB03A2E, 0xFF1E8449).map { it.toInt() }, tiles.map { it.color!!.defaultColor })
    }

    @Test fun deepLinks() {
        fun link(uri: String) = Uri.parse(uri).asDeepLink(RuntimeEnvironment.getApplication())
        // For the eguide scheme, the host is the eGuide slug and section/<slug> gives the section
        // slug.
        assertEquals(DeepLink("mater-anaesthesia", "cico"), link("eguide://mater-anaesthesia/section/cico"))
        assertEquals(DeepLink("mater-anaesthesia", informationSlug = "references"), link("eguide://mater-anaesthesia/information/references"))
        assertEquals(DeepLink("northside-pharmacy"), link("eguide://northside-pharmacy"))
        // An https link under /link/eguide/ also sets backendUrl to its scheme and host, with the
        // port kept; the trailing slash makes no difference.
        assertEquals(DeepLink("mater-anaesthesia", "cico", backendUrl = "https://eguides.zalvalor.com"),
            link("https://eguides.zalvalor.com/link/eguide/mater-anaesthesia/section/cico/"))
        assertEquals(DeepLink("northside-pharmacy", backendUrl = "https://localhost:18443"),
            link("https://localhost:18443/link/eguide/northside-pharmacy"))
        // Without the /link/ prefix, the URL is not a deep link and gives null.
        assertNull(link("https://eguides.zalvalor.com/eguide/mater-anaesthesia"))
    }

    @Test fun snippetsAndMatches() {
        assertEquals(listOf(2, 1, 0), listOf("aXbX".countMatches("X"), "X".countMatches("X"), "abc".countMatches("X")))
        assertEquals("short text", makeSnippet("text", "short text"))
        val text = "a".repeat(100) + "needle" + "b".repeat(100)
        // With a limit of 20 and a 6-character needle at index 100, 7 characters are kept on each
        // side (7 + 6 + 7 = 20), with an ellipsis at each cut end.
        assertEquals("\u2026" + "a".repeat(7) + "needle" + "b".repeat(7) + "\u2026", makeSnippet("needle", text, 20))
        // When the needle opens the text there is no leading ellipsis, and the window is not
        // shifted right: still only 7 characters follow.
        assertEquals("needle" + "b".repeat(7) + "\u2026", makeSnippet("needle", "needle" + "b".repeat(100), 20))
        // Comments and tags are removed; the spaces in the result come from the text between them.
        assertEquals("a b c", "<!-- x -->a <!-- y -->b <p>c</p>".stripHtml())
    }
}
