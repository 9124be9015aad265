/*
 * Shows the institution groups fetched from every configured backend in one list and opens the
 * eGuide list for the group the user picks. loadInstitutions sends one request per backend. Each
 * successful response is filtered and appended to the adapter by onInstitutionGroupsLoaded, while
 * failures go to onErrorResponse, which can fall back to a cached copy of the list. Choosing a
 * group stores it and its backend in the application before EGuideListActivity starts.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityOptionsCompat

import com.android.volley.NoConnectionError
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.api.models.paginated.InstitutionGroupListResponse
import com.zalvalor.eguide.api.requests.InstitutionGroupListRequest
import com.zalvalor.eguide.eguide.institutionGroupListFile
import com.zalvalor.eguide.information.AboutAppActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.doAsync
import com.zalvalor.eguide.utils.parseNetworkError
import com.zalvalor.eguide.utils.readObject
import com.zalvalor.eguide.walkthrough.WalkthroughActivity

import io.sentry.Sentry

class InstitutionListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    lateinit var adapter: ArrayAdapter<InstitutionGroup>
    // Offline every backend's request fails, so the cached list is read for the first failure only.
    private var cachedListLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list)
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_USE_LOGO or ActionBar.DISPLAY_SHOW_HOME)
            setLogo(R.drawable.logo_meg_white)
        }

        val listView = findViewById<ListView>(R.id.list)
        // The adapter is created here, so this call has to come before loadInstitutions uses it.
        setupListView(listView)

        loadInstitutions()

        // Start walkthrough?
        if (!megApplication.isWalkthroughComplete) {
            // The walkthrough opens on top while the list keeps loading underneath.
            startActivity(WalkthroughActivity.createIntent(this))
        }
    }

    private fun setupListView(listView: ListView) {
        // The header row shifts positions by one; onItemClick reads items through
        // getItemAtPosition, which accounts for that shift.
        val headerView = LayoutInflater.from(this@InstitutionListActivity).inflate(R.layout.item_header, listView, false) as TextView
        headerView.text = getString(R.string.select_institution)
        listView.addHeaderView(headerView)
        listView.onItemClickListener = this

        adapter = ArrayAdapter<InstitutionGroup>(this, android.R.layout.simple_list_item_1, ArrayList())
        listView.adapter = adapter
    }

    fun loadInstitutions() {
        // Clearing the list and the cache flag lets a reload start fresh, after which responses
        // from each backend accumulate.
        adapter.clear()
        cachedListLoaded = false
        setProgressVisible(true)
        megApplication.api.backends.forEach { backend ->
            sendRequest(InstitutionGroupListRequest(
                    urls = backend,
                    context = this@InstitutionListActivity,
                    errorListener = this@InstitutionListActivity,
                    listener = { onInstitutionGroupsLoaded(it.objects) },
                    accountManager = megApplication.accountManager,
                    storeResponse = true
            ))
        }
    }

    fun onInstitutionGroupsLoaded(items: Array<InstitutionGroup>) {
        // When a hardcoded slug set exists, only groups whose slug is in it are kept; for example,
        // slugs {a} with groups a and b adds only a. With no set, every group is added.
        val institutionGroups = megApplication.institutionManager.hardcodedInstitutionGroupSlugs?.let { slugs ->
            val allowedGroups = mutableListOf<InstitutionGroup>()
            items.forEach {
                if (slugs.contains(it.slug)) allowedGroups.add(it)
            }
            allowedGroups
        } ?: items.asList()
        adapter.addAll(institutionGroups)
        setProgressVisible(false)
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        when (val item = adapterView.getItemAtPosition(position)) {
            is InstitutionGroup -> {
                megApplication.institutionManager.setInstitutionGroup(item)
                megApplication.api.setCurrentBackend(megApplication.api.getBackendForObj(item))
                // The next screen scales up from the clicked row's position and size.
                val options = ActivityOptionsCompat.makeScaleUpAnimation(view, view.x.toInt(), view.y.toInt(), view.width, view.height)
                startActivity(EGuideListActivity.createIntent(this), options.toBundle())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.institution_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onErrorResponse(error: VolleyError) {
        // An empty list gets the full error handling, while a list that already holds groups from
        // another backend only shows a short toast.
        fun handleError(activity: InstitutionListActivity, error: VolleyError) {
            activity.setProgressVisible(false)

            if (activity.adapter.isEmpty) {
                ErrorHandler(activity).onErrorResponse(error)
            } else {
                Toast.makeText(activity, error.parseNetworkError(activity), Toast.LENGTH_SHORT).show()
            }
        }

        // Try to load from cached file
        if (error is NoConnectionError && institutionGroupListFile.exists()) {
            // Only a connection failure with an existing cache file gets here, and a later offline
            // failure in the same load returns without reporting anything.
            if (cachedListLoaded) return
            cachedListLoaded = true
            // The file is read in the background. A read failure is sent to Sentry and handled
            // like the original network error, and a success passes the cached groups through the
            // same slug filtering as a live response.
            doAsync({
                institutionGroupListFile.readObject(InstitutionGroupListResponse::class)
            }, {
                Sentry.capture(it)
                handleError(this, error)
            }, {
                onInstitutionGroupsLoaded(it.objects)
            })
        } else {
            handleError(this, error)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_about -> {
            startActivity(AboutAppActivity.createIntent(this))
            true
        }
        R.id.menu_all_eguides -> {
            // A null group clears the institution selection, and finish() removes this screen so
            // Back does not return to it.
            megApplication.institutionManager.setInstitutionGroup(null)
            startActivity(EGuideListActivity.createIntent(this))
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, InstitutionListActivity::class.java)
        }
    }
}
