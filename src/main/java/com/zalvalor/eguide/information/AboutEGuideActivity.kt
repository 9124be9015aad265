/*
 * Shows details about one eGuide. The eGuide loader first supplies its content and metadata. A GET
 * to the backend's eGuide list endpoint then fetches the eGuide record for its institution. Both
 * the success and the error listener of that request call displayInformation and hide the
 * progress, so the screen is filled even when the request fails, just with no institution. Only a
 * failure of the first load goes to the ErrorHandler, whose callback hides the progress.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.DRAWABLE_TOP
import com.zalvalor.eguide.api.setNetworkCompoundDrawable
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Institution
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.utils.ErrorHandler

class AboutEGuideActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String) =
                Intent(context, AboutEGuideActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        loadInformation()
    }

    fun loadInformation() {
        setProgressVisible(true)
        // Progress stays visible across both calls and is hidden only by whichever final callback
        // runs.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this) { setProgressVisible(false) }) { eGuideContent, meta ->
            val errorListener = Response.ErrorListener { error ->
                displayInformation(eGuideContent, meta, null)
                setProgressVisible(false)
            }
            // The record URL is the list endpoint with the content id appended; for example, a
            // list URL ending in "/eguides/" and id 42 gives ".../eguides/42".
            val url = megApplication.eGuideManager.backend.eGuideList + eGuideContent.id
            sendRequest(GsonRequest(Request.Method.GET, url,
                    errorListener, { eGuide: EGuide ->
                displayInformation(eGuideContent, meta, eGuide.institution)
                setProgressVisible(false)
            }, EGuide::class, megApplication.accountManager))
        }
    }

    /**
     * institution is null when the record request failed or the record had none.
     */
    fun displayInformation(eGuideContent: EGuideContent, eGuideMeta: EGuideMeta, institution: Institution?) {
        applyActionbarStyle(eGuideContent, this, false)
        title = getString(R.string.about_eguide, eGuideContent)

        val tvName = findViewById<TextView>(R.id.tvName)
        // Clears any drawable set by an earlier call, so no stale logo remains when institution or
        // its logo is null.
        tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // The logo path goes through prependBaseUrl before loading and is placed above the name,
        // limited to the logo_max_width dimension.
        institution?.logo?.let { logo ->
            tvName.setNetworkCompoundDrawable(megApplication.volley.imageLoader,
                    megApplication.eGuideManager.backend.prependBaseUrl(logo), DRAWABLE_TOP,
                    resources.getDimension(R.dimen.logo_max_width).toInt())
        }
        tvName.text = eGuideContent.name

        val tvAbout = findViewById<TextView>(R.id.tvAbout)
        // A missing institution becomes an empty string, and a draft shows the draft label in
        // place of its version number.
        tvAbout.text = getString(R.string.eguide_about,
                eGuideContent, eGuideSlug, institution ?: "",
                if (eGuideMeta.isDraft()) getString(R.string.draft) else eGuideMeta.versionNumber,
                eGuideMeta.changelog)
    }
}
