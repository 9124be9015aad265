/*
 * Shows the disclaimer passed in the launching intent and returns the user's choice as the
 * activity result. Agreeing records the agreement through the application's eGuide manager and
 * returns RESULT_OK. Declining returns RESULT_CANCELED.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.utils.parseHtml

class DisclaimerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)

        val disclaimer = intent.getParcelableExtra<Disclaimer>(EXTRA_DISCLAIMER)
        // If the disclaimer extra is missing, no click listener is attached to the agree button.
        if (disclaimer != null) {
            findViewById<TextView>(R.id.tvText).text = disclaimer.text.parseHtml()
            title = disclaimer.name
            findViewById<View>(R.id.btnAgree).let { btn ->
                btn.isEnabled = true
                btn.setOnClickListener {
                    // The agreement is saved before the result is set and the activity finishes.
                    megApplication.eGuideManager.setDisclaimerAgreed(disclaimer)
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }

        findViewById<View>(R.id.btnDecline).let { btn ->
            btn.isEnabled = true
            btn.setOnClickListener {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    companion object {
        const val EXTRA_DISCLAIMER = "disclaimer"

        /**
         * The guide slug goes into the intent too, although onCreate reads only the disclaimer
         * extra.
         */
        fun createIntent(
            context: Context,
            eGuideSlug: String,
            disclaimer: Disclaimer
        ) = Intent(context, DisclaimerActivity::class.java)
            .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
            .putExtra(EXTRA_DISCLAIMER, disclaimer)
    }
}
