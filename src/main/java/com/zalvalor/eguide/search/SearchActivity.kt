/*
 * Runs a text search over an eGuide's sections and lists the hits; tapping a hit opens that
 * section with the query. onCreate loads the eGuide, fills a ResultAdapter from search, and only
 * then attaches the empty view, so the no-results text cannot show while loading is still going
 * on. search picks the sections the user data allows, strips their HTML and counts
 * case-insensitive matches. For each hit it builds a result with the parent path and a highlighted
 * snippet.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.countMatches
import com.zalvalor.eguide.utils.highlightSnippet
import com.zalvalor.eguide.utils.makeSnippet
import com.zalvalor.eguide.utils.stripHtml

/**
 * Lists the sections whose text holds the query: the whole eGuide, or with a section slug that
 * section and the sections below it.
 */
class SearchActivity : BaseActivity(), AdapterView.OnItemClickListener {

    // Lazy, because trackScreen reads both before onCreate has run.
    val searchQuery: String by lazy { intent.getStringExtra(EXTRA_SEARCH_QUERY)!! }
    /**
     * Null means the whole eGuide is searched.
     */
    val sectionSlug: String? by lazy { intent.getStringExtra(EXTRA_SECTION_SLUG) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this
        val emptyView = findViewById<TextView>(R.id.empty)
        emptyView.text = getString(R.string.search_no_results, searchQuery)

        setProgressVisible(true)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this) { setProgressVisible(false) }) { eGuide, _ ->
            applyActionbarStyle(eGuide, this, false)
            val adapter = ResultAdapter(this)
            search(eGuide).forEach { adapter.add(it) }
            listView.adapter = adapter
            listView.emptyView = emptyView
            setProgressVisible(false)
        }
    }

    /**
     * Searches only the sections the user may see, case-insensitively in their text without HTML.
     */
    fun search(eGuide: EGuideContent): List<SearchResult> {
        val userData = megApplication.accountManager.getUserData()
        // An unknown slug gives null here as well, so it falls back to the whole eGuide, the same
        // as no slug.
        val sections = sectionSlug?.let { eGuide.getSection(it)?.getAllSections(userData) }
                ?: eGuide.getAllSections(userData)
        // Both sides are lowercased, so the query "Tube" counts 2 matches in "Tube size; tube
        // length".
        val query = searchQuery.lowercase()
        return sections.mapNotNull { section ->
            val text = section.text.stripHtml()
            val numMatches = text.lowercase().countMatches(query)
            // Sections with no match are dropped by mapNotNull. The snippet is cut from the
            // stripped text with the query as typed, not lowercased.
            if (numMatches == 0) null else SearchResult(
                    section,
                    eGuide.getSectionParents(section).joinToString(" > ") { it.name },
                    numMatches,
                    highlightSnippet(searchQuery, makeSnippet(searchQuery, text)))
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        val result = parent.getItemAtPosition(position) as SearchResult
        // Hands the query on to the section screen together with the section slug.
        startActivity(SectionActivity.createIntent(this, eGuideSlug, result.section.slug, searchQuery))
    }

    companion object {
        const val EXTRA_SEARCH_QUERY = "search-query"
        const val EXTRA_SECTION_SLUG = "section-slug"

        fun createIntent(context: Context, eGuideSlug: String, searchQuery: String, sectionSlug: String? = null): Intent {
            return Intent(context, SearchActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_SEARCH_QUERY, searchQuery)
                    .putExtra(EXTRA_SECTION_SLUG, sectionSlug)
        }
    }
}
