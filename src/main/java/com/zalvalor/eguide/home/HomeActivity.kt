/*
 * Shows the home screen of one e-guide as a grid of sections the user's level allows, and runs
 * what follows a load: terms, an intro dialog or a deep link. onCreate selects the guide and calls
 * loadEGuide; onEGuideLoaded fills the grid, banner and draft indicator, then starts the
 * next-screen chain and an update check. The draft flag is shared state: onCreate, onResume and
 * the saved bundle set it, and each real change reloads the guide and refreshes the menu. Auth
 * failures, a 404, a declined disclaimer or no selected guide send the user to login or the guide
 * list and finish this screen.
 */
package com.zalvalor.eguide.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityOptionsCompat
import com.android.volley.AuthFailureError
import com.android.volley.VolleyError
import com.google.android.material.snackbar.Snackbar
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.push.PushMessageListActivity
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.settings.SettingsActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.playAnimation
import timber.log.Timber

class HomeActivity : BaseActivity(), AdapterView.OnItemClickListener, IntroDialogFragment.IntroDialogListener {
    /**
     * Saved in onSaveInstanceState so that recreating the activity does not show the intro dialog
     * a second time.
     */
    var introShown: Boolean = false
    /**
     * Matched in onActivityResult to tell the disclaimer result apart from other results.
     */
    val REQUEST_CODE_DISCLAIMER = 1
    val STATE_INTRO_SHOWN = "intro-shown"
    val STATE_DRAFT = "draft-mode"

    // Change notifications are only sent once a previous state was known
    var draft: Boolean? = null
        set(value) {
            if (field != value!!) {
                val old = field
                field = value
                if (old != null) {
                    onDraftStateChange(value)
                }
            }
        }

    /**
     * Opens the tapped section with a clip reveal that grows from the tapped cell's full bounds.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val section = parent.getItemAtPosition(position) as Section

        val intent = SectionActivity.createIntent(this, eGuideSlug, section.slug)

        val options: ActivityOptionsCompat = ActivityOptionsCompat.makeClipRevealAnimation(view, 0, 0, view.width, view.height)
        startActivity(intent, options.toBundle())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Draft is restored before the manager is asked, so a value that differs from the saved
        // one counts as a change and fires onDraftStateChange.
        savedInstanceState?.let {
            introShown = it.getBoolean(STATE_INTRO_SHOWN, false)
            if (it.containsKey(STATE_DRAFT)) {
                draft = it.getBoolean(STATE_DRAFT, false)
            }
        }

        findViewById<GridView>(R.id.grid).setOnItemClickListener(this)

        // The up arrow is hidden only for this one fixed slug; onOptionsItemSelected sends
        // android.R.id.home to that same slug.
        if ("mater-anaesthesia" != eGuideSlug) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // If any of these calls throws NoSelectedEGuide, the user is sent to the guide list and
        // this activity finishes.
        try {
            megApplication.eGuideManager.setSelectedEguide(eGuideSlug)
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
            loadEGuide()
        } catch (ex: EGuideManager.NoSelectedEGuide) {
            switchEguide()
            return
        }

    }

    /**
     * Returns true only when the disclaimer screen was actually started. Already-agreed terms or a
     * finishing activity return false, so the chain moves on. Terms must be non-null when they
     * have not been agreed.
     */
    private fun showDisclaimer(activity: HomeActivity, content: EGuideContent) : Boolean {
        if (activity.megApplication.eGuideManager.isTermsAndConditionsAgreed(content)) {
            return false
        }
        if (!activity.isFinishing) {
            activity.startActivityForResult(
                    DisclaimerActivity.createIntent(activity, activity.eGuideSlug, content.getTermsAndConditions()!!),
                    REQUEST_CODE_DISCLAIMER
            )
            return true
        }
        return false
    }

    /**
     * Returns true only when a dialog fragment was created and shown. A null fragment means the
     * guide needs no intro.
     */
    private fun showIntroDialog(activity: HomeActivity) : Boolean {
        if (activity.introShown) {
            return false
        }
        val frag = IntroDialogFragment.createIfNeededForEGuide(activity.eGuideSlug, activity.megApplication.eGuideManager)
        if (frag != null) {
            frag.show(activity.supportFragmentManager)
            activity.introShown = true
            return true
        }
        return false
    }

    /**
     * Starts an activity only for a deep link marked isDeep that yields a non-null intent;
     * anything else returns false.
     */
    private fun openDeepLink(activity: HomeActivity) : Boolean {
        val deepLink = activity.getEGuideDeepLink()
        if (deepLink != null) {
            if (deepLink.isDeep) {
                val intent = deepLink.createIntent(activity)
                if (intent != null) {
                    activity.startActivity(intent)
                    return true
                }
            }
        }

        return false
    }

    /**
     * The || short-circuits, so at most one step runs per call: disclaimer first, then intro, then
     * deep link. Each later call (after the disclaimer result or closing the intro) re-runs the
     * chain, and steps already done return false.
     */
    private fun proceedToNextScreen(eGuide: EGuideContent) : Boolean {
        return showDisclaimer(this, eGuide) || showIntroDialog(this) || openDeepLink(this)
    }

    /**
     * Loads the content again with no error handler because the one-step chain above needs the
     * full EGuideContent.
     */
    private fun proceedToNextScreen() {
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null, { eGuideContent, _ ->
            proceedToNextScreen(eGuideContent)
        })
    }

    override fun onIntroDialogClosed() {
        proceedToNextScreen()
    }

    fun onDraftStateChange(draft: Boolean) {
        Timber.d("Draft mode changed to " + draft)
        loadEGuide()
        invalidateOptionsMenu()
    }

    /**
     * Reads the draft flag again on every resume; through the setter, a change made on another
     * screen reloads this one.
     */
    override fun onResume() {
        super.onResume()
        try {
            draft = megApplication.eGuideManager.isDraftEGuide(eGuideSlug)
        } catch (ex: EGuideManager.NoSelectedEGuide) {
            return
        }

    }

    /**
     * Draft is written only once known, so onCreate can tell "never known" (key absent) from
     * false.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_INTRO_SHOWN, introShown)
        draft?.let {
            outState.putBoolean(STATE_DRAFT, it)
        }
    }

    /**
     * Shows progress and loads asynchronously. On success, onEGuideLoaded takes over and decides
     * when progress hides. On error, the handler below picks the path.
     */
    fun loadEGuide() {
        setProgressVisible(true)

        val errorView = findViewById<TextView>(R.id.tvError)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, object : ErrorHandler(errorView) {
            override fun onErrorResponse(error: VolleyError) {
                // A rejected login clears the account and the selection and then finishes, so the
                // user cannot come back here without logging in again.
                if (error is AuthFailureError) {
                    megApplication.accountManager.logOut()
                    megApplication.eGuideManager.clearSelectedEGuide()
                    val intent = LoginActivity.createIntent(this@HomeActivity, eGuideSlug, intent)
                    startActivity(intent)
                    finish()
                } else {
                    val networkResponse = error.networkResponse
                    // A 404 means this slug does not exist, so the selection is cleared and the
                    // guide list is shown with a toast naming the slug.
                    if (networkResponse != null && networkResponse.statusCode == VolleySingleton.HTTP_404_NOT_FOUND) {
                        megApplication.eGuideManager.clearSelectedEGuide()
                        val intent = EGuideListActivity.createIntent(this@HomeActivity)
                        startActivity(intent)
                        Toast.makeText(this@HomeActivity, getString(R.string.eguide_not_found, eGuideSlug), Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        // Other errors go to the base handler with errorView; progress is hidden
                        // because no load callback will arrive.
                        super.onErrorResponse(error)
                        setProgressVisible(false)
                    }
                }
            }
        }, {
            eGuide, meta ->
            onEGuideLoaded(eGuide, meta)
        })
    }

    fun switchEguide() {
        startActivity(EGuideListActivity.createIntent(this))
        finish()
    }

    /**
     * Analytics, grid, banner and indicator are set up before the next-screen chain, so the home
     * grid is filled behind any disclaimer or dialog.
     */
    fun onEGuideLoaded(eGuide: EGuideContent, eGuideMeta: EGuideMeta) {
        megApplication.analytics.trackView(eGuide)

        val grid = findViewById<GridView>(R.id.grid)
        eGuide.columnCount?.let {
            grid.numColumns = it
        }

        // Example: sections with required levels 0, 1 and 2 and a user level of 1 keep the first
        // two.
        val availableSections = eGuide.sections.filter {
            it.requiredLevel <= eGuideMeta.userLevel
        }

        grid.adapter = SectionGridAdapter(this, availableSections.toTypedArray(), megApplication.volley.imageLoader, eGuide.iconShape)
        // Tile icons fill the grid edge to edge; other shapes get the standard padding on all four
        // sides.
        if (EGuideContent.ICON_SHAPE_TILE == eGuide.iconShape) {
            grid.setPadding(0, 0, 0, 0)
        } else {
            val padding = resources.getDimensionPixelSize(R.dimen.padding)
            grid.setPadding(padding, padding, padding, padding)
        }

        findViewById<View>(R.id.draftIndicator)?.let {
            if (draft == true) {
                it.visibility = View.VISIBLE
                it.playAnimation(R.anim.slide_in_left)
            } else {
                it.visibility = View.GONE
            }
        }

        // When this returns true, the next-screen chain and the update check are skipped for this
        // load.
        val handled = applyActionbarStyle(eGuide, null)

        val imageLoader = megApplication.volley.imageLoader
        // With a banner, progress stays visible until its image finishes and the grid's weight is
        // set to 2. Without one, progress hides at once.
        if (eGuide.homeBannerImage != null && resources.getBoolean(R.bool.show_banner)) {
            val imgBanner = findViewById<ImageView>(R.id.imgBanner)
            imgBanner.setNetworkImage(
                    imageLoader,
                    megApplication.eGuideManager.backend.prependBaseUrl(eGuide.homeBannerImage),
                    null,
                    onFinishedListener = {
                        imgBanner.visibility = View.VISIBLE
                        val p = grid.layoutParams as LinearLayout.LayoutParams
                        p.weight = 2.0f
                        setProgressVisible(false)
                    }
            )
        } else {
            setProgressVisible(false)
        }

        if (!handled) {
            proceedToNextScreen(eGuide)
            checkUpdate()
        }
    }

    fun checkUpdate() {
        // The callback receives the update metadata and shows an indefinite snackbar. Its action
        // opens the changelog, and confirming starts the downloader service for this slug.
        megApplication.eGuideLoader.checkContentUpdate(eGuideSlug, { meta ->
            val snackbar = Snackbar.make(findViewById<View>(R.id.grid), R.string.eguide_update_prompt, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(R.string.update) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.changelog)
                        .setMessage(meta.changelog)
                        .setPositiveButton(R.string.update) {
                            _, _ ->
                            val intent = EGuideDownloaderService.createIntent(this, eGuideSlug, true)
                            startService(intent)
                        }
                        .show()
            }.show()
        })
    }

    /**
     * Switching guides is always hidden here, and content refresh is offered only in draft mode.
     * The messages item is shown or hidden later, once the async load reports whether push is
     * enabled. Without a selected guide, the default result is returned.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        try {
            menu.findItem(R.id.menu_switch_eguide)?.isVisible = false

            menu.findItem(R.id.menu_update_content)?.let {
                it.isVisible = draft == true
            }

            megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null, { eGuide, _ ->
                menu.findItem(R.id.menu_messages).isVisible = eGuide.isPushEnabled()
            })
            menu.findItem(R.id.menu_login).isVisible = !megApplication.accountManager.isLoggedIn()
        } catch (ex: EGuideManager.NoSelectedEGuide) {
            return super.onPrepareOptionsMenu(menu)
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Submitting a search logs the query as an event and opens the search screen. Returning false
     * from onQueryTextChange leaves typing to SearchView.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.home, menu)

        val searchView = menu.findItem(R.id.menu_search).actionView as SearchView
        searchView.let {
            it.queryHint = getString(R.string.hint_search_eguide)
            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    this@HomeActivity.trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_SEARCH, query)
                    val intent = SearchActivity.createIntent(this@HomeActivity, eGuideSlug, query)
                    startActivity(intent)
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    return false
                }
            })
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selection with a title is tracked before dispatch. Ids not listed fall through to
        // the superclass, and its result is returned.
        var handled = true
        item.title?.let {
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_MENUITEM_CLICK, it)
        }

        when (item.itemId) {
            android.R.id.home -> {
                // Clears the selection and opens the home screen for the fixed slug, without
                // finishing this one.
                megApplication.eGuideManager.clearSelectedEGuide()
                startActivity(HomeActivity.createIntent(this, "mater-anaesthesia"))
            }

            R.id.menu_switch_eguide -> {
                megApplication.eGuideManager.clearSelectedEGuide()
                switchEguide()
            }

            R.id.menu_update_content -> {
                // Dropping the cached copy first makes the reload fetch the content again.
                megApplication.eGuideLoader.removeFromCache(eGuideSlug)
                loadEGuide()
            }

            R.id.menu_messages -> {
                val pushIntent = PushMessageListActivity.createIntent(this, eGuideSlug)
                startActivity(pushIntent)
            }

            R.id.menu_settings -> {
                val intent = SettingsActivity.createIntent(this, eGuideSlug)

                val view = findViewById<View>(android.R.id.content)
                // Reveals settings from the top centre of the content view with zero starting
                // size, or with no animation if the view is missing.
                val options = if (view != null)
                    ActivityOptionsCompat.makeClipRevealAnimation(view, view.width / 2, 0, 0, 0)
                else
                    null
                startActivity(intent, options?.toBundle())
            }

            R.id.menu_login -> {
                val intent = LoginActivity.createIntent(this, eGuideSlug, intent)
                startActivity(intent)
                finish()
            }

            else -> handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    /**
     * Hides progress after the base handling, so a failed request does not leave the spinner
     * running.
     */
    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
        setProgressVisible(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Accepting continues the next-screen chain. Any other result clears the selection and
        // returns to the guide list, so the guide cannot be used without agreeing.
        if (requestCode == REQUEST_CODE_DISCLAIMER) {
            if (resultCode == Activity.RESULT_OK) {
                proceedToNextScreen()
            } else {
                megApplication.eGuideManager.clearSelectedEGuide()
                startActivity(EGuideListActivity.createIntent(this))
                finish()
            }
        }
    }

    /**
     * Calls cancel on the shared loader when this activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        megApplication.eGuideLoader.cancel()
    }

    companion object {
        /**
         * A null slug leaves EXTRA_EGUIDE_SLUG out of the intent entirely.
         */
        fun createIntent(context: Context,eGuideSlug: String?=null) : Intent {
            val intent = Intent(context, HomeActivity::class.java)
            if (eGuideSlug != null) {
                intent.putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
            }
            return intent
        }

        /**
         * Passes on the guide's slug, or null when no guide is given.
         */
        fun createIntent(context: Context, eGuide : BaseEGuide?=null) : Intent {
            return createIntent(context, eGuide?.slug)
        }
    }
}
