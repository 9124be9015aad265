/*
 * Runs the sign-in screen: it first fetches the selected eGuide by slug to show its name, logo and
 * an optional request-access email button, then checks the username and password fields before
 * sending a login request. A response is accepted only when it lists the current eGuide slug, or
 * when no slug is set. On success the account is stored, the eGuide cache is cleared and the user
 * moves on to a passed-in next intent or to the eGuide home. A slug mismatch or an HTTP 401 shakes
 * the form and marks the password field, while other errors go to the base activity's handler.
 */
package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.api.VolleySingleton
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.playAnimation
import com.zalvalor.eguide.utils.createEmailIntent
import io.sentry.Sentry

class LoginActivity : BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Pressing Done on the keyboard in the password field submits like the login button;
        // returning true consumes that action, and other IME actions fall through to default
        // handling.
        findViewById<EditText>(R.id.editPassword).setOnEditorActionListener {
            _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked()
                true
            } else {
                false
            }
        }

        findViewById<Button>(R.id.btnLogin).setOnClickListener {view ->
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_BUTTON_CLICK, ((view as TextView).text))
            onLoginClicked()
        }

        // If NoSelectedEGuide is thrown while the request is built, the screen stays without
        // eGuide branding and login still works.
        try {
            // The list is filtered by the current slug and only its first result is used; an empty
            // result leaves the default title and logo in place.
            sendRequest(EGuideListRequest(
                megApplication.eGuideManager.backend,
                this,
                this,
                null,
                mapOf("slug" to eGuideSlug),
                listener = { response ->
                    response.objects.firstOrNull()?.let { eguide ->
                        onEGuideLoaded(eguide)
                    }
                }
            ))
        } catch (e: EGuideManager.NoSelectedEGuide) {
            // No eGuide selected, so there is nothing to load.
        }
    }

    fun animateShake() {
        findViewById<View>(R.id.loginLayout).playAnimation(R.anim.shake)
    }

    fun onEGuideLoaded(eGuide: EGuide) {
        title = eGuide.name
        eGuide.institution.logo?.let { logo ->
            findViewById<ImageView>(R.id.imgLogo).setNetworkImage(
                megApplication.volley.imageLoader,
                megApplication.eGuideManager.backend.prependBaseUrl(logo),
                this,
                maxWidth = resources.getDimension(R.dimen.logo_max_width).toInt())
        }

        // The request-access button stays hidden unless the eGuide has a non-blank contact
        // address.
        if (!eGuide.accessRequestEmailAddress.isNullOrBlank()) {
            findViewById<View>(R.id.btnRequestLogin).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    val emailIntent = createEmailIntent(
                        eGuide.accessRequestEmailAddress,
                        eGuide.accessRequestEmailSubject,
                        eGuide.accessRequestEmailBody
                    )
                    // startActivity can throw, for example when no app handles the email intent;
                    // the error is reported to Sentry and its message shown instead of crashing
                    // the screen.
                    try {
                        startActivity(emailIntent)
                    } catch (e: Exception) {
                        Sentry.capture(e)
                        Toast.makeText(this@LoginActivity, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    fun onLoginClicked() {
        val etUsername = findViewById<EditText>(R.id.editUsername)
        val etPassword = findViewById<EditText>(R.id.editPassword)
        etUsername.error = null
        etPassword.error = null
        // Fields are checked in order and only the first empty one gets an error, focus and a
        // shake; whitespace-only input counts as filled.
        if (etUsername.text.isEmpty()) {
            etUsername.error = getString(R.string.username_prompt)
            etUsername.requestFocus()
            animateShake()
        } else if (etPassword.text.isEmpty()) {
            etPassword.error = getString(R.string.password_prompt)
            etPassword.requestFocus()
            animateShake()
        } else {
            login(
                etUsername.text.toString(),
                etPassword.text.toString()
            )
        }
    }

    fun login(username: String, password: String) {
        setProgressVisible(true)

        sendRequest(LoginRequest(
            megApplication.eGuideManager.backend,
            username,
            password,
            listener = { loginResponse ->
                val eGuideSlug = getEGuideSlugOrNull()
                // The account must have access to the eGuide being opened
                if (eGuideSlug != null
                    && !loginResponse.eguideSlugs.contains(eGuideSlug)) {
                    // Valid credentials whose eguideSlugs list lacks the current slug are treated
                    // like a wrong password, e.g. current slug "a" with slugs ["b"] fails; with no
                    // current slug any account is accepted.
                    onLoginFail()
                } else {
                    onLoginSuccessful(loginResponse, eGuideSlug)
                }
            },
            this
        ))
    }

    private fun onLoginFail() {
        setProgressVisible(false)
        animateShake()
        findViewById<TextView>(R.id.editPassword).apply {
            error = getText(R.string.invalid_username_password)
            requestFocus()
        }
    }

    private fun onLoginSuccessful(loginResponse: LoginResponse, eGuideSlug: String?) {
        megApplication.accountManager.setUserLoggedIn(loginResponse)
        // Cached eGuides are evicted so content loaded before login is not reused for the newly
        // logged-in account.
        megApplication.eGuideLoader.eGuideCache.evictAll()

        Toast.makeText(this, getString(R.string.logged_in_success), Toast.LENGTH_LONG).show()
        trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "login", "Login")

        if (intent.hasExtra(EXTRA_NEXT_INTENT)) {
            val next = intent.getParcelableExtra<Intent>(EXTRA_NEXT_INTENT)
            // The launcher category is stripped from the forwarded intent before it is started; a
            // next intent takes priority over the slug-based home screen, and with neither the
            // activity just finishes.
            next?.categories?.remove(Intent.CATEGORY_LAUNCHER)
            startActivity(next)
        } else if (eGuideSlug != null) {
            startActivity(HomeActivity.createIntent(this, eGuideSlug))
        }

        // RESULT_OK tells a caller that started this screen for a result that login succeeded.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onErrorResponse(error: VolleyError) {
        setProgressVisible(false)
        // Only a 401 status counts as bad credentials; errors without a network response have a
        // null status and go to the base handler.
        when (error.networkResponse?.statusCode) {
            VolleySingleton.HTTP_401_UNAUTHORIZED -> onLoginFail()
            else -> super.onErrorResponse(error)
        }
    }

    fun setProgressVisible(isVisible: Boolean) {
        // Delegates to the base activity's version, scoped to the loginForm view.
        setProgressVisible(isVisible, R.id.loginForm)
    }

    companion object {
        const val EXTRA_NEXT_INTENT = "next-intent"
        @Suppress("unused")
        fun createIntent(context: Context, eGuideSlug: String? = null, next: Intent? = null): Intent {
            return Intent(context, LoginActivity::class.java).apply {
                eGuideSlug?.let {
                    putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                }
                next?.let {
                    putExtra(EXTRA_NEXT_INTENT, next)
                }
            }
        }

        /**
         * Overload that passes only the eGuide's slug, with no next intent.
         */
        fun createIntent(context: Context, eGuide: EGuide): Intent {
            return createIntent(context, eGuide.slug)
        }
    }
}
