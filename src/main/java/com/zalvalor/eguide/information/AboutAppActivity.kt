/*
 * Shows the app's about screen. A string resource is filled with fixed build values, the push
 * channel id and the current backend's name and base URL on two lines. Long-pressing the name
 * reveals a hidden credits view. When an eGuide slug is passed, the action bar takes that eGuide's
 * style once it loads.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.urbanairship.UAirship

class AboutAppActivity : BaseActivity() {

    companion object {
        /**
         * With no slug the extra is stored as null, and the slug check in onCreate then skips
         * loading any eGuide.
         */
        fun createIntent(context: Context, eGuideSlug: String? = null) =
                Intent(context, AboutAppActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        val tvAbout = findViewById<TextView>(R.id.tvAbout)
        val backend = megApplication.api.currentBackend
        val channel = UAirship.shared().channel
        tvAbout.text = getString(R.string.app_about,
                "6.1.1", "6.1.1", "29-08-2023", 6493,
                channel.id,
                "${backend.name}\n${backend.baseUrl}")

        // The event label is the name view's current text, and returning true marks the long press
        // as handled.
        findViewById<View>(R.id.tvName).setOnLongClickListener {
            val description = (it as TextView).text
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "show-credits", description)
            findViewById<View>(R.id.tvCredits).visibility = View.VISIBLE
            true
        }

        // The load passes no error handler.
        intent.getStringExtra(EXTRA_EGUIDE_SLUG)?.let {
            megApplication.eGuideLoader.loadEGuideAsync(it, null) { eGuide, meta ->
                applyActionbarStyle(eGuide, null, false)
                // The title is set after the style is applied, so the about-app label is what the
                // action bar ends up showing.
                supportActionBar?.title = getString(R.string.about_app)
            }
        }
    }
}
