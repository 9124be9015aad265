/*
 * Shared base for the app's activities: it works out which eGuide to show, switches backend when
 * the intent carries a backend URL, and restores a saved theme before the superclass creates the
 * activity. Requests sent through sendRequest are tagged with the activity so onDestroy can cancel
 * them together. The activity is also a default error listener that shows a dialog and logs out on
 * auth failures. Action bar styling parses the eGuide's color and, for light colors, recreates the
 * activity with a light action bar theme; that theme id survives recreation through the saved
 * instance state.
 */
package com.zalvalor.eguide

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zalvalor.eguide.analytics.trackScreen
import com.zalvalor.eguide.api.setNetworkLogo
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.utils.DeepLink
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.asDeepLink
import com.zalvalor.eguide.utils.changeColorLuminance
import com.zalvalor.eguide.utils.isLightColor
import com.zalvalor.eguide.utils.parseColor
import com.zalvalor.eguide.utils.parseNetworkError
import timber.log.Timber

abstract class BaseActivity : AppCompatActivity(), Response.ErrorListener {

    private val STATE_THEME_ID = "theme-id"

    val megApplication: MegApplication by lazy {
        application as MegApplication
    }

    /**
     * Resolved once, on first access, in order: the intent extra, then the slug from the deep link
     * in the intent data, then the manager's selected slug.
     */
    open val eGuideSlug: String by lazy {
        intent.getStringExtra(EXTRA_EGUIDE_SLUG)
            ?: getEGuideDeepLink()?.eGuideSlug
            ?: megApplication.eGuideManager.getSelectedEGuideSlug()
    }

    var themeId: Int? = null

    fun getEGuideDeepLink(): DeepLink? {
        return intent.data?.asDeepLink(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The backend is switched before anything else runs, so later requests from this activity
        // go to the backend the link was sent for.
        intent.getStringExtra(EXTRA_BACKEND_URL)?.let { backendUrl ->
            Timber.d("Received backend url in intent: $backendUrl")
            // switch to the backend the link was sent for
            val backend = megApplication.api.getBackendForUrl(backendUrl)
            megApplication.api.setCurrentBackend(backend)
        }
        // setTheme runs before super.onCreate so views inflated afterwards use the restored theme;
        // without it the light action bar theme chosen by setActionBarColor would be lost after
        // recreate().
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_THEME_ID)) {
            themeId = savedInstanceState.getInt(STATE_THEME_ID)
            setTheme(themeId!!)
        }
        if (savedInstanceState == null) {
            // track the screen view only on first creation, not on recreation
            trackScreen()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onErrorResponse(error: VolleyError) {
        AlertDialog.Builder(this)
            .setTitle(R.string.network_error)
            .setMessage(error.parseNetworkError(this))
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // An auth failure also logs the account out and invalidates the options menu, so menu
        // items are rebuilt for the logged-out state.
        if (error is AuthFailureError) {
            megApplication.accountManager.logOut()
            invalidateOptionsMenu()
        }
    }

    fun <T> sendRequest(request : Request<T>) {
        // The tag lets onDestroy remove exactly this activity's pending requests with
        // cancelAll(this).
        request.tag = this
        megApplication.volley.requestQueue.add(request)
        Timber.d("Sending request: $request")
    }

    override fun onDestroy() {
        super.onDestroy()
        megApplication.volley.requestQueue.cancelAll(this)
        addSimpleBreadcrumb("Cancelled requests", mapOf("activity" to javaClass.simpleName))
    }

    fun setProgressVisible(progressVisible: Boolean,
                           contentView: Int = R.id.content,
                           progressView: Int = R.id.progress) {
        if (progressVisible) {
            findViewById<View>(progressView).visibility = View.VISIBLE
            // INVISIBLE keeps the content's layout space while loading, whereas the progress view
            // is set to GONE afterwards so it takes no space.
            findViewById<View>(contentView).visibility = View.INVISIBLE
        } else {
            findViewById<View>(progressView).visibility = View.GONE
            findViewById<View>(contentView).visibility = View.VISIBLE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (themeId != null) {
            outState.putInt(STATE_THEME_ID, themeId!!)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun setThemeAndRecreate(themeId: Int) : Boolean {
        // Recreates only when no theme is set yet or the id differs, and reports whether it did.
        // After recreation onCreate restores the same themeId, so the next call with that id
        // returns false instead of recreating again in a loop.
        if (this.themeId == null || themeId != this.themeId) {
            this.themeId = themeId
            recreate()
            return true
        }
        return false
    }

    /**
     * set the logo and colors of the action bar
     * return: true if we had to recreate because a theme was set
     */
    fun applyActionbarStyle(eGuide: BaseEGuide, errorListener: Response.ErrorListener? = null, setLogo: Boolean = true): Boolean {
        // Returns false when there is no action bar. The return inside the color block leaves the
        // whole method with setActionBarColor's result; a missing or unparsable color also gives
        // false.
        supportActionBar?.run {

            // set the title
            title = eGuide.name

            // set the custom logo
            if (setLogo) {
                eGuide.actionBarLogo?.let { logo ->
                    setNetworkLogo(megApplication.volley.imageLoader,
                            megApplication.eGuideManager.backend.prependBaseUrl(logo), errorListener)
                }
            }

            // set the custom action bar background color
            eGuide.actionBarColorString?.parseColor()?.let { color ->
                return setActionBarColor(color)
            }
        }
        return false
    }

    fun setActionBarColor(color: Int) : Boolean {
        supportActionBar?.run {
            // set the custom action bar background color
            setBackgroundDrawable(ColorDrawable(color))

            // adjust the status bar color to match the action bar background
            window.statusBarColor = color.changeColorLuminance(-0.1f)

            // recreate and use light theme if color is light
            if (color.isLightColor) {
                // Only a light color triggers a theme change; a dark color keeps whatever theme is
                // current and returns false.
                return setThemeAndRecreate(R.style.AppTheme_LightActionBar)
            }
        }
        // assume dark theme if we didn't recreate
        return false
    }

    companion object {
        const val EXTRA_EGUIDE_SLUG = "eguide-slug"
        const val EXTRA_BACKEND_URL = "backend-url"
    }
}
