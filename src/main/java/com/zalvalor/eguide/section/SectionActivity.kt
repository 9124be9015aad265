/*
 * Shows one section of an eGuide. It loads the eGuide asynchronously, looks the section up by slug
 * and checks login and team access. Only then does it fill a ListView with a coloured header, an
 * optional WebView holding the section text, and the sub-sections. The section field is assigned
 * only once access is granted, so menu handlers that touch it must cope with it being
 * uninitialized. Bookmark state is fetched separately, and each change invalidates the options
 * menu so it shows either the add or the remove item.
 */
package com.zalvalor.eguide.section

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NavUtils
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.DRAWABLE_LEFT
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.setNetworkCompoundDrawable
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.loadSectionContent
import com.zalvalor.eguide.utils.setUp
import io.sentry.Sentry
import timber.log.Timber

class SectionActivity : BaseActivity(), AdapterView.OnItemClickListener {

    companion object {
        const val EXTRA_SECTION_SLUG = "section-slug"
        const val EXTRA_SEARCH_QUERY = "search-query"

        /**
         * The search query extra may be null, in which case no in-page highlighting happens on
         * load.
         */
        fun createIntent(
                context: Context,
                eGuideSlug: String,
                sectionSlug: String,
                searchQuery: String? = null): Intent {

            return Intent(context, SectionActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_SECTION_SLUG, sectionSlug)
                    .putExtra(EXTRA_SEARCH_QUERY, searchQuery)
        }
    }

    /**
     * Read on first use; the non-null assertion throws if the intent lacks the extra, which
     * createIntent always supplies.
     */
    val sectionSlug by lazy { intent.getStringExtra(EXTRA_SECTION_SLUG)!! }

    lateinit var section: Section

    lateinit var eGuide: EGuideContent

    /**
     * Null until the asynchronous lookup finds a stored bookmark, and again after removal; it
     * decides which bookmark menu item is visible.
     */
    var bookmark: Bookmark? = null

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val sectionItem = parent.getItemAtPosition(position)
        // Header rows added in onSectionLoaded are also clickable, so only rows backed by a
        // Section open a child screen.
        if(sectionItem is Section) {
            val intent = SectionActivity.createIntent(this, eGuideSlug, sectionItem.slug)
            val options = ActivityOptionsCompat.makeCustomAnimation(
                    this,
                    R.anim.slide_in_right,
                    R.anim.slide_out_left)
            startActivity(intent, options.toBundle())
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_bottom_nav)
        addSimpleBreadcrumb("Section activity open", mapOf(
                "eGuideSlug" to eGuideSlug,
                "sectionSlug" to sectionSlug))

        findViewById<ListView>(R.id.list).onItemClickListener = this

        setProgressVisible(true)
        val errorHandler = ErrorHandler(this) { setProgressVisible(false) }

        // The callback runs once the eGuide is available; its second parameter is ignored.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, errorHandler) { eGuide: EGuideContent, _ ->
            this@SectionActivity.eGuide = eGuide
            applyActionbarStyle(eGuide)

            val section = eGuide.getSection(sectionSlug)

            if (section == null) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(getString(R.string.section_not_found, sectionSlug))
                        .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                        .show()
            } else {
                val isLoggedIn = megApplication.accountManager.isLoggedIn()
                val teamIds = megApplication.accountManager.getTeamIds()

                when {
                    (section.requireLogin || eGuide.loginRequired) && !isLoggedIn -> {
                        Toast.makeText(this, getString(R.string.section_login_request, section.name), Toast.LENGTH_SHORT).show()
                        startActivity(LoginActivity.createIntent(this, eGuideSlug, intent))
                        finish()
                    }
                    // A non-empty team list admits only members of a listed team, while an empty
                    // list admits everyone. For example, section teams [3, 5] against user teams
                    // [7] intersect to nothing and deny access. A logged-in user only gets a
                    // toast; an anonymous one is also sent to log in.
                    section.teamIds.isNotEmpty() && teamIds.intersect(section.teamIds).isEmpty() -> {
                        if (isLoggedIn) {
                            Toast.makeText(this, getString(R.string.section_no_permission, section.name), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, getString(R.string.section_login_request, section.name), Toast.LENGTH_SHORT).show()
                            startActivity(LoginActivity.createIntent(this, eGuideSlug, intent))
                        }
                        finish()
                    }
                    else -> {
                        this@SectionActivity.section = section
                        onSectionLoaded(eGuide, section)
                    }
                }
            }

        }

        // Load bookmark asynchronously
        updateBookmarkButton()
    }

    /**
     * Runs independently of the eGuide load, so the menu can be prepared before the section
     * exists; the callback's invalidation makes onPrepareOptionsMenu reread the bookmark.
     */
    fun updateBookmarkButton() {
        megApplication.bookmarks.getBookmark(eGuideSlug, sectionSlug) {
            bookmark = it
            invalidateOptionsMenu()
        }
    }

    fun onSectionLoaded(eGuide: EGuideContent, section: Section) {
        megApplication.analytics.trackView(section)

        val listView = findViewById<ListView>(R.id.list)
        val inflater = LayoutInflater.from(this)

        // Header
        val headerView = inflater.inflate(R.layout.header_section, listView, false)
        val headerText = headerView.findViewById<TextView>(R.id.text)
        headerText.text = section.name
        eGuide.findSectionColor(section)?.let {
            headerText.background = ColorDrawable(it)
        }

        // Both the section's icon entry and its icon path can be null; a present path is prefixed
        // with the backend base URL before loading.
        eGuide.findSectionIcon(section)?.let { it.icon?.let { icon ->
            val iconUrl = megApplication.eGuideManager.backend.prependBaseUrl(icon)
            headerText.setNetworkCompoundDrawable(megApplication.volley.imageLoader, iconUrl, DRAWABLE_LEFT,
                    headerText.resources.getDimensionPixelSize(R.dimen.section_icon_size_small))
        }}

        // Headers are added before the adapter is set at the end of this method, the order
        // ListView requires on older platform versions.
        listView.addHeaderView(headerView)

        // Content
        if (!section.text.isBlank()) {
            val contentView = inflater.inflate(R.layout.web_view, listView, false)
            val webView = contentView.findViewById<WebView>(R.id.web)
            webView.setupWebView()

            try {
                webView.loadSectionContent(section.text, eGuide.findSectionColor(section),
                        megApplication.eGuideManager.backend.baseUrl)

                // A query carried over from search highlights its matches in the loaded page.
                intent.getStringExtra(EXTRA_SEARCH_QUERY)?.let {
                    webView.findAllAsync(it)
                }

                listView.addHeaderView(contentView)
            } catch (e: OutOfMemoryError) {
                Timber.e(e)
                ErrorHandler(this).showError(getString(R.string.oom_error))
                Sentry.capture(e)
            }
        } else {
            setProgressVisible(false)
        }

        // Sub sections
        listView.adapter = SubSectionAdapter(this, section.subSections, eGuide.findSectionColor(section))
    }

    /**
     * Reads the section field, which is assigned before onSectionLoaded runs, and passes a
     * callback that hides the progress indicator.
     */
    private fun WebView.setupWebView() {
        setUp(eGuide, section) {
            setProgressVisible(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.section, menu)

        // The cast assumes the menu resource gives this item a SearchView action view.
        val searchView = menu.findItem(R.id.menu_search).actionView as SearchView

        searchView.queryHint = getString(R.string.hint_search_section)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_SEARCH, query)
                // The search activity receives this section's slug along with the submitted query.
                val intent = SearchActivity.createIntent(this@SectionActivity, eGuideSlug, query, sectionSlug)
                startActivity(intent)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Returning false leaves keystrokes to the SearchView's default handling.
                return false
            }
        })

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Exactly one of the add and remove items is visible, depending on whether a bookmark is
        // known.
        val isBookmark = bookmark != null

        menu.findItem(R.id.menu_bookmark_add).apply {
            isEnabled = true
            isVisible = !isBookmark
        }
        menu.findItem(R.id.menu_bookmark_remove).isVisible = isBookmark

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.title?.let { trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_MENUITEM_CLICK, it) }
        return when (item.itemId) {
            R.id.menu_bookmark_add -> {
                // Tapping add before the eGuide has loaded, or on a screen rejected by the access
                // checks, reaches uninitialized lateinit fields; the exception is only printed and
                // the menu stays unchanged.
                try {
                    bookmark = megApplication.bookmarks.addBookmark(eGuide, section)
                    invalidateOptionsMenu()
                } catch (e: UninitializedPropertyAccessException) {
                    e.printStackTrace()
                }
                true
            }
            R.id.menu_bookmark_remove -> {
                // Without a known bookmark nothing is removed, but the menu is refreshed either
                // way.
                bookmark?.let {
                    megApplication.bookmarks.removeBookmark(it)
                    bookmark = null
                }
                invalidateOptionsMenu()
                true
            }
            android.R.id.home -> {
                // Last entry of the parent chain is the direct parent, when one exists. Until the
                // eGuide has loaded there is no section, so Up falls back as for a top-level one.
                val parentSection = if (::section.isInitialized) eGuide.getSectionParents(section, false).lastOrNull() else null

                // Navigate up to the parent section if there is one
                if (parentSection != null) {
                    // The search query travels up so the parent highlights the same matches.
                    val upIntent = SectionActivity.createIntent(this, eGuideSlug, parentSection.slug,
                            intent.getStringExtra(EXTRA_SEARCH_QUERY))

                    NavUtils.navigateUpTo(this, upIntent)
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    return true
                }
                return super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
