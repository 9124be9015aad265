/*
 * Shows the eGuides available for the selected institution group and opens the one the user picks,
 * or asks them to log in first. onCreate sends the user to the institution list when no group is
 * chosen; otherwise it sets up the action bar and adapter, then starts one list request per
 * backend. Each successful response goes through onEGuideListLoaded, which filters by institution
 * group, appends to the shared adapter and reapplies the current search. If the device is offline,
 * onErrorResponse falls back once per download round to the cached list, limited to downloaded
 * eGuides. The search text is kept in searchString, saved across recreation and restored into the
 * SearchView.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.setNetworkLogo
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.paginated.EGuideListResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.InstitutionGroupListRequest
import com.zalvalor.eguide.eguide.eGuideListFile
import com.zalvalor.eguide.eguide.updateEGuideAppShortcuts
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.parseNetworkError
import com.zalvalor.eguide.utils.readObject
import io.sentry.Sentry

class EGuideListActivity : BaseActivity(), AdapterView.OnItemClickListener {
    /**
     * Bundle key under which searchString survives activity recreation.
     */
    private val STATE_SEARCH = "search-string"

    lateinit var adapter: HierarchicalEGuideAdapter
    val REQUEST_LOGIN = 1
    val REQUEST_LOGIN_EGUIDE = 2
    var searchString: String? = null
    // Offline every backend's request fails, so the cached list is read for the first failure only.
    private var cachedListLoaded = false

    /**
     * Clicks on anything that is not an EGuide are ignored.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val item = parent?.getItemAtPosition(position)
        if (item is EGuide) {
            // The backend is switched before the access check, so both HomeActivity and
            // LoginActivity start with the backend that owns this eGuide.
            val backend = megApplication.api.getBackendForObj(item)
            megApplication.api.setCurrentBackend(backend)
            if (megApplication.accountManager.isEguideAccessible(item)) {
                startActivity(HomeActivity.createIntent(this, item))
                finish()
            } else {
                Toast.makeText(this, getString(R.string.login_to_eguide, item), Toast.LENGTH_LONG).show()
                startActivityForResult(LoginActivity.createIntent(this, item), REQUEST_LOGIN_EGUIDE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list)

        // With no group selected the rest of setup is skipped, so adapter stays uninitialised;
        // returning here keeps later code from using it.
        if (!megApplication.institutionManager.isInstitutionGroupSelected()) {
            startActivity(InstitutionListActivity.createIntent(this))
            finish()
            return
        }

        setupActionBar()
        setupListView()
        downloadEGuides()

        // The restored search is assigned after the requests are sent and is applied when a list
        // arrives in onEGuideListLoaded.
        if (savedInstanceState != null) {
            searchString = savedInstanceState.getString(STATE_SEARCH)
        }
    }

    fun setupListView() {
        val list = findViewById<ListView>(R.id.list).apply {
            onItemClickListener = this@EGuideListActivity
        }

        // Starts empty; items are appended per backend response in onEGuideListLoaded.
        adapter = HierarchicalEGuideAdapter(this, listOf(),
                megApplication.accountManager.getEguideSlugs(),
                megApplication.institutionManager.showingAllEGuides()).apply {
            list.adapter = this
        }
    }

    fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            val institutionGroupSlug = megApplication.institutionManager.getInstitutionGroupSlug()
            // Without a group slug the app logo is shown; with one, the group's name and logo are
            // fetched by slug.
            if (institutionGroupSlug == null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME.or(ActionBar.DISPLAY_USE_LOGO))
                actionBar.setLogo(R.drawable.logo_meg_white)
            } else {
                sendRequest(InstitutionGroupListRequest(megApplication.eGuideManager.backend, this, this, { response ->
                    try {
                        // first() throws NoSuchElementException when no group matches the slug,
                        // which the catch below turns into a toast and a return to the institution
                        // list.
                        val institutionGroup = response.objects.first()
                        title = institutionGroup.name
                        institutionGroup.logo?.let {
                            actionBar.setNetworkLogo(megApplication.volley.imageLoader, megApplication.eGuideManager.backend.prependBaseUrl(it), this@EGuideListActivity)
                        }
                    } catch (e: NoSuchElementException) {
                        Toast.makeText(this, R.string.institution_group_not_exists, Toast.LENGTH_LONG).show()
                        startActivity(InstitutionListActivity.createIntent(this))
                        finish()
                    }
                }, getParams = mapOf("slug" to institutionGroupSlug), accountManager = megApplication.accountManager))
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            val loggedIn = megApplication.accountManager.isLoggedIn()
            menu.findItem(R.id.menu_login)!!.isVisible = !loggedIn
            menu.findItem(R.id.menu_logout)!!.isVisible = loggedIn
            // The change-institution item is hidden only when the hardcoded list holds exactly one
            // slug; null or longer lists leave it as inflated.
            val groupSlugs = megApplication.institutionManager.hardcodedInstitutionGroupSlugs
            if (groupSlugs != null && groupSlugs.size == 1) {
                menu.findItem(R.id.menu_change_institution).isVisible = false
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Clears the list and starts a new download round; also called after login and logout.
     */
    fun downloadEGuides() {
        adapter.clear()
        // Reset so the offline fallback can run again in this new round.
        cachedListLoaded = false
        setProgressVisible(true)

        val institutionGroupSlug = megApplication.institutionManager.getInstitutionGroupSlug()
        // With no group slug every backend is queried, for example three backends give three
        // requests and up to three calls of onEGuideListLoaded, each appending its own batch.
        val backends = if (institutionGroupSlug == null) {
            megApplication.api.backends
        } else {
            arrayOf(megApplication.api.currentBackend)
        }

        backends.forEach { backend ->
            sendRequest(EGuideListRequest(backend, this, this, megApplication.accountManager, storeResponse = true) {
                onEGuideListLoaded(it.objects)
            })
        }
    }

    /**
     * Can run several times per round, once per backend response or once for the cached list; the
     * progress indicator is hidden on the first.
     */
    fun onEGuideListLoaded(objects: Array<EGuide>) {
        val list = findViewById<ListView>(R.id.list)
        val empty = findViewById<TextView>(R.id.empty)
        list.emptyView = empty
        empty.text = getText(R.string.eguide_list_empty)

        setProgressVisible(false)

        val institutionGroupSlug = megApplication.institutionManager.getInstitutionGroupSlug()
        // Keeps an eGuide if any of its institution's groups matches. For example, with hardcoded
        // slugs ["a", "b"], an eGuide whose groups are ["b", "c"] is kept and one with ["c"] is
        // dropped.
        val eguides = if (institutionGroupSlug == null) {
            val groupSlugs = megApplication.institutionManager.hardcodedInstitutionGroupSlugs
            if (groupSlugs != null) {
                objects.filter { it.institution.groups.any { groupSlugs.contains(it.slug) } }
            } else {
                objects.asList()
            }
        } else {
            objects.filter { it.institution.groups.any { it.slug == institutionGroupSlug } }
        }

        adapter.add(eguides)
        // The filter is reapplied after each add so newly appended eGuides also respect the
        // current query.
        if (!searchString.isNullOrBlank()) {
            adapter.filter.filter(searchString)
        }

        // App shortcuts are only available from API 25; each call passes just this batch of
        // eGuides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateEGuideAppShortcuts(this, eguides)
        }
    }

    override fun onErrorResponse(error: VolleyError) {
        // Only a connection failure with a cached list file on disk uses the fallback; any other
        // error or a missing file goes straight to handleError.
        if (error is NoConnectionError && eGuideListFile.exists()) {
            if (cachedListLoaded) return
            cachedListLoaded = true
            // A failure while reading the cache is reported to Sentry, and the user sees the
            // original network error instead.
            fun onError(e: Exception) {
                Sentry.capture(e)
                handleError(error)
            }
            // Offline: fall back to the cached list, limited to eGuides that were downloaded
            doAsync({
                val listResponse = eGuideListFile.readObject(EGuideListResponse::class)
                val downloadedEGuideSlugs = megApplication.database.getDownloadedContentDao().getDownloadedEGuideSlugs()
                val filteredEGuides = listResponse.objects.filter { downloadedEGuideSlugs.contains(it.slug) }
                // Rebuilds the response with only the filtered eGuides; limit, offset and
                // totalCount come from the file, and the two null fields are left empty.
                EGuideListResponse(listResponse.limit, listResponse.offset, null, null, listResponse.totalCount, filteredEGuides.toTypedArray())
            }, ::onError, {
                onEGuideListLoaded(it.objects)
                // Indefinite, so the offline notice stays until dismissed or replaced.
                Snackbar.make(findViewById(R.id.list), getString(R.string.eguide_list_offline), Snackbar.LENGTH_INDEFINITE).show()
            })
        } else {
            handleError(error)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SEARCH, searchString)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.eguide_list, menu)

        // Assumes the inflated menu contains menu_search with a SearchView action view.
        val searchView = menu!!.findItem(R.id.menu_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every keystroke is tracked and filters the adapter taken from the ListView; the
            // nullable cast leaves filtering out if no adapter is set.
            override fun onQueryTextChange(newText: String): Boolean {
                trackEvent(AnalyticsTracker.CATEGORY_UI_INPUT, Intent.ACTION_SEARCH, newText)
                val adapter = findViewById<ListView>(R.id.list).adapter as HierarchicalEGuideAdapter?
                adapter?.filter?.filter(newText)
                searchString = newText
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })
        // Restores a saved query without submitting it and expands the search view so the text is
        // visible.
        if (!searchString.isNullOrBlank()) {
            searchView.setQuery(searchString, false)
            searchView.isIconified = false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After a general login the menu is always refreshed, and the list is reloaded only on
        // success.
        if (requestCode == REQUEST_LOGIN) {
            invalidateOptionsMenu()
            if (resultCode == RESULT_OK) {
                downloadEGuides()
            }
        } else if (requestCode == REQUEST_LOGIN_EGUIDE) {
            if (resultCode == RESULT_OK) {
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.title?.let { trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_MENUITEM_CLICK, it) }
        return when (item.itemId) {
            R.id.menu_login -> {
                startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN)
                true
            }
            // The stored group is cleared before the institution list opens, and this activity
            // closes.
            R.id.menu_change_institution -> {
                megApplication.institutionManager.clearInstitutionGroup()
                startActivity(InstitutionListActivity.createIntent(this))
                finish()
                true
            }
            // After logout the login and logout items swap and the list is downloaded again.
            R.id.menu_logout -> {
                megApplication.accountManager.logOut()
                invalidateOptionsMenu()
                downloadEGuides()
                true
            }
            R.id.menu_about -> {
                startActivity(AboutAppActivity.createIntent(this))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun createIntent(context: Context) =
            Intent(context, EGuideListActivity::class.java)
    }
}

/**
 * Shows the parsed network error as the list's empty view and hides the progress indicator; used
 * for errors without a cached fallback and for failed cache reads.
 */
private fun EGuideListActivity.handleError(e: VolleyError) {
    setProgressVisible(false)
    val empty = findViewById<TextView>(R.id.empty)
    empty.text = e.parseNetworkError(this)
    // Removes any drawable from the empty view so only the message text shows.
    empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    findViewById<ListView>(R.id.list).emptyView = empty
}
