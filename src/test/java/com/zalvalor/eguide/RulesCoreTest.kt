/*
 * Unit tests under Robolectric for core rules: push-message link types, colour luminance,
 * GsonRequest URL, body and cache-key encoding and gzip parsing, the database migration from
 * version 1 to 2, the image loader reading downloaded files, the icon fallback, and cancelling an
 * eGuide load. setUp clears the Volley singleton and resets the current backend before each test,
 * so no test inherits another test's queue or backend choice.
 */
package com.zalvalor.eguide

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.drawable.IconCompat
import android.graphics.drawable.BitmapDrawable
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.PushMessage
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.db.entities.DownloadedContent
import com.zalvalor.eguide.eguide.createEGuideIcon
import com.zalvalor.eguide.eguide.imagesDir
import com.zalvalor.eguide.utils.changeColorLuminance
import com.zalvalor.eguide.utils.getColorLuminance
import com.zalvalor.eguide.utils.isDarkColor
import com.zalvalor.eguide.utils.isLightColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class RulesCoreTest {
    private val app = RuntimeEnvironment.getApplication() as MegApplication
    private val baseUrl = BuildConfig.BACKEND_URLS[0][1]

    @Before
    fun setUp() {
        // The queue of an earlier test's application would read that application's storage.
        VolleySingleton.instance = null
        // Resets to the first configured backend in case an earlier test selected another one.
        app.api.setCurrentBackend(app.api.backends[0])
    }

    @Test
    fun pushMessage_linkType() {
        // Only the information, section and web-link arguments vary. They are the fourth, fifth
        // and last constructor arguments.
        fun type(section: String?, information: String?, web: String?) =
            PushMessage(1, 1, Date(), information, section, null, null, "g", "m", web).getLinkType()
        // Section beats information and information beats web: ("s","i","w") gives 1, information
        // with or without a link gives 2, and a web link alone gives 3. A blank link " " and no
        // target at all both give 0.
        assertEquals(listOf(1, 2, 2, 3, 0, 0), listOf(type("s", "i", "w"), type(null, "i", null), type(null, "i", "w"),
            type(null, null, "w"), type(null, null, " "), type(null, null, null)))
    }

    @Test
    fun colour_luminance() {
        // Pure red gives 0.299 on a 0–1 scale. Grey 0x80 gives 128/255 ≈ 0.502, which is why
        // "#808080" counts as light.
        assertEquals(0.299f, Color.RED.getColorLuminance(), 0.001f)
        assertTrue(Color.RED.isDarkColor && Color.parseColor("#1F4E79").isDarkColor && Color.BLACK.isDarkColor)
        assertTrue(Color.WHITE.isLightColor && Color.YELLOW.isLightColor && Color.parseColor("#808080").isLightColor)
        // Lowering white by 0.1 gives 255 × 0.9 = 229.5 per channel, which rounds to 230. Black
        // stays black because 0 scales to 0.
        assertEquals(Color.rgb(230, 230, 230), Color.WHITE.changeColorLuminance(-0.1f))
        assertEquals(Color.BLACK, Color.BLACK.changeColorLuminance(-0.1f))
        // Half-transparent white raised by 0.5 comes back as opaque Color.WHITE, so the alpha is
        // not kept and the channels clamp at 255.
        assertEquals(Color.WHITE, 0x80FFFFFF.toInt().changeColorLuminance(0.5f))
    }

    @Test
    fun gsonRequest_queryGzipCacheKey() {
        val url = "https://localhost/api/v2/push-messages/"
        // The anonymous subclass is there to reach the protected parseNetworkResponse.
        val get = object : GsonRequest<EGuideMeta>(url = url, listener = {}, cls = EGuideMeta::class,
            getParams = mapOf("eguide__slug" to "a b&é")) {
            fun parse(response: NetworkResponse) = parseNetworkResponse(response).result!!
        }
        // GET parameters go into the URL, form-encoded: space becomes "+", "&" becomes %26, and é
        // becomes its UTF-8 bytes %C3%A9, with "&" after every pair.
        assertEquals("$url?eguide__slug=a+b%26%C3%A9&", get.url)
        // For POST the same encoding goes into the body and the URL stays bare.
        val post = GsonRequest(Request.Method.POST, url, null, {}, EGuideMeta::class, null, mapOf("a" to "1"))
        assertEquals(url to "a=1&", post.url to String(post.body))

        val json = """{"url":"u","version_number":3,"user_level":1,"changelog":"c"}""".toByteArray()
        // The same JSON is parsed both gzipped, with a Content-Encoding header, and plain. Both
        // give version 3.
        val zipped = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(json) } }.toByteArray()
        assertEquals(3, get.parse(NetworkResponse(200, zipped, mapOf("Content-Encoding" to "gzip"), false)).versionNumber)
        assertEquals(3, get.parse(NetworkResponse(json)).versionNumber)

        // The cache key is the URL followed by bracketed headers. Authorization appears only after
        // authorize(), and before Accept-Encoding, so authorised and anonymous responses are
        // cached apart.
        assertEquals("$url?eguide__slug=a+b%26%C3%A9&[Accept-Encoding=gzip]", get.cacheKey)
        get.authorize("ApiKey nurse:nurse-token-1")
        assertEquals("$url?eguide__slug=a+b%26%C3%A9&[Authorization=ApiKey nurse:nurse-token-1][Accept-Encoding=gzip]", get.cacheKey)
    }

    @Test
    fun migration_1_2() {
        // Writes a version-1 "meg.db" holding only the Bookmark table and one row. Opening
        // app.database must then migrate it to version 2 while keeping the bookmark and making the
        // downloaded-content table usable.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("meg.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE `Bookmark` (`eGuideSlug` TEXT NOT NULL, `sectionSlug` TEXT NOT NULL, " +
                "`sectionName` TEXT NOT NULL, PRIMARY KEY(`eGuideSlug`, `sectionSlug`))")
            it.execSQL("INSERT INTO Bookmark VALUES (?, ?, ?)", arrayOf("mater-anaesthesia", "airway", "Airway"))
            it.version = 1
        }
        val (bookmarks, size) = offMain {
            app.database.getDownloadedContentDao().addContent(DownloadedContent("mater-anaesthesia", "a.png", "u", 7))
            app.database.getBookmarkDao().getBookmarks("mater-anaesthesia").map { it.sectionName } to
                app.database.getDownloadedContentDao().getDownloadedSize("mater-anaesthesia")
        }
        assertEquals(listOf("Airway") to 7, bookmarks to size)
        assertEquals(2, offMain { app.database.openHelper.readableDatabase.version })
    }

    @Test
    fun tallSolidSectionIconLoads() {
        // A downloaded icon, so OfflineAwareNetwork serves it without a backend.
        File(app.imagesDir, "sectionicons/tall.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            // A solid red 4×8 image. The asserts expect it to come back as 4×4 with a transparent
            // top-left pixel.
            Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        var icon: Bitmap? = null
        // The error callback rethrows, so a failed load fails the test rather than leaving
        // waitUntil to time out.
        app.volley.imageLoader.getDrawable("$baseUrl/sectionicons/tall.png", { icon = (it as BitmapDrawable).bitmap }, { throw it })
        waitUntil { icon != null }
        assertEquals(4 to 4, icon!!.width to icon!!.height)
        assertEquals(0, Color.alpha(icon!!.getPixel(0, 0)))
    }

    @Test
    fun eGuideIconFallsBackWhenDownloadFails() {
        // No backend listens, so the icon download fails.
        val eGuide = BaseEGuide(3, 3, false, "Northside Pharmacy", "northside-pharmacy", null, null, "#6C3483", "/media/logos/app-icon.png", null)
        var icon: Result<IconCompat>? = null
        // Runs off the main thread, and runCatching stores any exception in the Result so that
        // getOrThrow rethrows it below.
        Thread { icon = runCatching { createEGuideIcon(app, eGuide) } }.start()
        waitUntil { icon != null }
        // The icon is still built, as an adaptive bitmap, even though its image could not be
        // fetched.
        assertEquals(IconCompat.TYPE_ADAPTIVE_BITMAP, icon!!.getOrThrow().type)
    }

    @Test
    fun cancelledLoadLetsTheNextLoad() {
        // Started inside the test and stopped in finally, so a timed-out wait does not leave the
        // server running.
        val backend = startBackend()
        // As HomeActivity.onDestroy does while its eGuide is loading; no response is delivered in between.
        app.eGuideLoader.loadEGuideAsync("mater-anaesthesia", null) { _, _ -> }
        app.eGuideLoader.cancel()
        var loaded = false
        // The second load's callback must still run after the cancelled first load.
        app.eGuideLoader.loadEGuideAsync("mater-anaesthesia", null) { _, _ -> loaded = true }
        try {
            waitUntil { loaded }
        } finally {
            backend.stopAfterBackgroundWork()
        }
    }
}
