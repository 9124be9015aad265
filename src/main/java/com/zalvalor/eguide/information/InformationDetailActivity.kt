/*
 * Shows one information page of an eGuide in a WebView. With a parcelled SimpleInformation, the
 * page is shown at once and the eGuide is loaded only to style the action bar. With just an
 * information slug, the eGuide is loaded first, then the page is looked up, tracked as a view and
 * shown. If the slug is not in the eGuide, a toast appears and the screen closes.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.utils.loadSectionContent
import java.util.NoSuchElementException

class InformationDetailActivity : BaseActivity() {

    companion object {
        const val EXTRA_INFORMATION = "information"
        const val EXTRA_INFORMATION_SLUG = "information-slug"
        fun createIntent(context: Context, eGuideSlug: String, information: SimpleInformation) =
                Intent(context, InformationDetailActivity::class.java)
                        .putExtra(EXTRA_INFORMATION, information)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)

        fun createIntent(context: Context, eGuideSlug: String, informationSlug: String) =
                Intent(context, InformationDetailActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                        .putExtra(EXTRA_INFORMATION_SLUG, informationSlug)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)
        // Both createIntent overloads set this extra; launching without it throws here.
        val eGuideSlug = intent.getStringExtra(EXTRA_EGUIDE_SLUG)!!
        // The presence of the extra picks the path, not its value. A null parcel skips the
        // immediate display but still loads the eGuide for styling.
        if (intent.hasExtra(EXTRA_INFORMATION)) {
            val information = intent.getParcelableExtra<SimpleInformation>(EXTRA_INFORMATION)
            if (information != null) {
                title = information.name
                loadContent(information.text)
            }
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, meta ->
                applyActionbarStyle(eGuide, this, false)
            }
        } else {
            // The indicator covers the web view until the lookup succeeds; on the not-found path
            // it is never hidden, because the activity finishes.
            setProgressVisible(true, R.id.web)
            val informationSlug = intent.getStringExtra(EXTRA_INFORMATION_SLUG)!!
            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, meta ->
                try {
                    // An unknown slug is handled through the NoSuchElementException caught below,
                    // so the tracking and display steps run only for a page that was found.
                    val information = eGuide.getInformation(informationSlug)
                    megApplication.analytics.trackView(information)
                    title = information.name
                    loadContent(information.text)
                    setProgressVisible(false, R.id.web)
                    applyActionbarStyle(eGuide, this, false)
                } catch (e: NoSuchElementException) {
                    Toast.makeText(this, getString(R.string.information_not_found, informationSlug), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    fun loadContent(content: String) {
        val web = findViewById<WebView>(R.id.web)
        val baseUrl = megApplication.eGuideManager.backend.baseUrl
        // The content is rendered with the current backend's base URL, and null is passed for the
        // second argument.
        web.loadSectionContent(content, null, baseUrl)
    }
}
