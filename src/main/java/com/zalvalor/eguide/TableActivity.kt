/*
 * Opens one table in its own screen. Callers pass the table's HTML, optional name and section
 * through createIntent, and onCreate loads the eGuide before rendering. The eGuide supplies the
 * section for the title and for the WebView set-up. The backend base URL lets relative links and
 * images in the HTML resolve. The progress bar stays up from the start of loading until the
 * WebView set-up calls back.
 */
package com.zalvalor.eguide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.loadTableContent
import com.zalvalor.eguide.utils.setUp

/**
 * Shows a table tapped in a section's HTML in a zoomable WebView, titled by the table's name, else
 * by the section's.
 */
class TableActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        setProgressVisible(true, R.id.web)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, _ ->
            // Sections are not parcelable, so the section travels as its slug.
            val section = intent.getStringExtra(EXTRA_SECTION_SLUG)?.let { eGuide.getSection(it) }
            applyActionbarStyle(eGuide, this, false)
            // If there is no table name and the slug is missing or matches no section, the title
            // becomes null.
            title = intent.getStringExtra(EXTRA_TABLE_NAME) ?: section?.name
            val web = findViewById<WebView>(R.id.web)
            web.setUp(eGuide, section, zoomOut = true) {
                setProgressVisible(false, R.id.web)
            }
            // The HTML extra is required; createIntent always supplies it.
            web.loadTableContent(intent.getStringExtra(EXTRA_TABLE_HTML)!!, megApplication.eGuideManager.backend.baseUrl)
        }
    }

    companion object {
        const val EXTRA_TABLE_HTML = "table-html"
        const val EXTRA_TABLE_NAME = "table-name"
        const val EXTRA_SECTION_SLUG = "section-slug"

        fun createIntent(context: Context, eGuideSlug: String, tableHtml: String, tableName: String?, section: Section?): Intent {
            return Intent(context, TableActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_TABLE_HTML, tableHtml)
                    .putExtra(EXTRA_TABLE_NAME, tableName)
                    .putExtra(EXTRA_SECTION_SLUG, section?.slug)
        }
    }
}
