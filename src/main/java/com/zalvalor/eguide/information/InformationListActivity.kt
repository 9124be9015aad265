/*
 * Shows an eGuide's information items in a list and opens the chosen one. onCreate loads the
 * eGuide asynchronously, then getInformationList builds a mixed list of texts and InformationLink
 * entries, which the ArrayAdapter shows by their toString. onItemClick runs a link's action
 * directly. It wraps every other item as SimpleInformation before starting
 * InformationDetailActivity with it.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Information
import com.zalvalor.eguide.utils.ErrorHandler

class InformationListActivity : BaseActivity(), AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (val item = parent!!.getItemAtPosition(position)) {
            is InformationLink -> item.onClick(this)
            else -> {
                // Disclaimer and Information items are converted so that the detail screen always
                // receives the one Parcelable type, and an unknown item type throws
                // ClassCastException.
                val information = when (item) {
                    is SimpleInformation -> item
                    is Disclaimer -> SimpleInformation(item)
                    is Information -> SimpleInformation(item)
                    else -> throw ClassCastException("${item.javaClass.name} is not a supported information type")
                }

                startActivity(InformationDetailActivity.createIntent(this, eGuideSlug, information))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_bottom_nav)

        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this

        // The spinner is hidden again both on success and from the error handler's callback.
        setProgressVisible(true)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this) { setProgressVisible(false) },
                { eGuide, _ ->
                    applyActionbarStyle(eGuide, this, false)
                    // ArrayAdapter renders each entry through toString, so SimpleInformation and
                    // InformationLink both display their name.
                    listView.adapter = ArrayAdapter<Any>(this, android.R.layout.simple_list_item_1, getInformationList(eGuide))
                    setProgressVisible(false)
                })
    }

    /**
     * The result is ordered as the introduction (only if non-empty), the terms and conditions (if
     * present), eGuide.informations, then the about-eGuide and about-app links. For example, an
     * empty introduction, no terms and two informations give four entries.
     */
    fun getInformationList(eGuide: EGuideContent) : List<Any> {
        val informationList = mutableListOf<Any>()

        // Add introduction to the list as information.
        if (eGuide.introduction.isNotEmpty()) {
            informationList.add(SimpleInformation(getString(R.string.introduction), eGuide.introduction))
        }

        // T&C may be null.
        eGuide.getTermsAndConditions()?.let { informationList.add(it) }

        informationList.addAll(eGuide.informations)

        // Add the eGuide and App about links.
        informationList.add(InformationLink(getString(R.string.about_eguide, eGuide), {
            // This link uses the loaded eGuide's slug, while the about-app link below uses the
            // activity's eGuideSlug.
            startActivity(AboutEGuideActivity.createIntent(this, eGuide.slug))
        }))

        informationList.add(InformationLink(getString(R.string.about_app), {
            startActivity(AboutAppActivity.createIntent(this, eGuideSlug))
        }))

        return informationList
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, InformationListActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }

}
