/*
 * Hosts SettingsFragment as the whole content view, giving it the launching intent's extras
 * (including the eGuide slug set by createIntent) as its arguments, while the eGuide is loaded to
 * style the action bar.
 */
package com.zalvalor.eguide.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity

class SettingsActivity: BaseActivity() {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, SettingsActivity::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Styling happens in the loader's callback, while the fragment transaction below runs
        // without waiting for it.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
            applyActionbarStyle(eGuide, null, true)
        }

        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment().apply {
                    arguments = intent.extras
                })
                .commit()
    }
}
