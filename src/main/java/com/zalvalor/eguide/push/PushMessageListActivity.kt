/*
 * Shows the push messages of one eGuide in a list, opens whatever a tapped message links to, and
 * puts a switch in the options menu that turns push for that eGuide on or off. onCreate reads the
 * slug from the extra that createIntent sets. It then starts the request in loadMessages and loads
 * the eGuide to style the action bar. The response listener fills the adapter and hides progress,
 * while onErrorResponse hides progress on failure. The menu switch reads its state from the
 * application's push manager and writes changes back to it.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LINK_TYPE_INFORMATION
import com.zalvalor.eguide.api.models.LINK_TYPE_SECTION
import com.zalvalor.eguide.api.models.LINK_TYPE_WEB
import com.zalvalor.eguide.api.models.PushMessage
import com.zalvalor.eguide.api.models.paginated.PushMessageListResponse
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.openInBrowser

class PushMessageListActivity : BaseActivity(), AdapterView.OnItemClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list)

        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this

        // Without the extra, no request is sent and the action bar is not styled, so the list gets
        // neither an adapter nor an empty text.
        val eGuideSlug = intent.getStringExtra(EXTRA_EGUIDE_SLUG)
        if (eGuideSlug != null) {
            loadMessages(eGuideSlug, listView)
            megApplication.eGuideLoader.loadEGuideAsync(
                eGuideSlug,
                this
            ) { eGuideContent, eGuideMeta -> applyActionbarStyle(eGuideContent, this, false) }
        }
    }

    /**
     * The slug goes to the backend's push message list URL as the eguide__slug query parameter.
     * The progress indicator stays visible until either the listener or onErrorResponse clears it.
     */
    fun loadMessages(eGuideSlug: String, listView: ListView) {
        setProgressVisible(true)
        val query = mapOf("eguide__slug" to eGuideSlug)
        // The adapter and the no-messages text are set only when a response arrives, so the empty
        // text cannot appear while the request is still running.
        sendRequest(
            GsonRequest(
                url = megApplication.eGuideManager.backend.pushMessageList,
                errorListener = this,
                listener = { response: PushMessageListResponse ->
                    listView.adapter = PushMessageAdapter(this, response.objects)

                    val emptyView = findViewById<TextView>(R.id.empty)
                    emptyView.text = getString(R.string.no_messages)
                    listView.emptyView = emptyView

                    setProgressVisible(false)
                },
                cls = PushMessageListResponse::class,
                accountManager = megApplication.accountManager,
                getParams = query
            )
        )
    }

    /**
     * The success listener is what normally hides progress, and it never runs on an error, so
     * progress has to be hidden here too.
     */
    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
        setProgressVisible(false)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The cast holds because the adapter set in loadMessages is built from the response's
        // PushMessage objects.
        val message = parent.getItemAtPosition(position) as PushMessage
        // A section link opens the section, an information link the information page and a web
        // link the browser; no link does nothing. The matching slug or link must be non-null, or
        // the !! throws.
        when (message.getLinkType()) {
            LINK_TYPE_SECTION -> startActivity(
                SectionActivity.createIntent(
                    this,
                    message.eGuideSlug,
                    message.sectionSlug!!
                )
            )
            LINK_TYPE_INFORMATION -> startActivity(
                InformationDetailActivity.createIntent(
                    this,
                    message.eGuideSlug,
                    message.informationSlug!!
                )
            )
            LINK_TYPE_WEB -> openInBrowser(this, message.webLink!!)
        }
    }

    /**
     * R.menu.messages must contain menu_toggle_push with a SwitchCompat action view, or the lookup
     * and cast in onPrepareOptionsMenu fail.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.messages, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.findItem(R.id.menu_toggle_push)
        val actionView = menuItem.actionView as SwitchCompat
        val pushManager = megApplication.pushManager
        // The listener of an earlier prepare is removed and the new one set after isChecked, so
        // setting the initial state does not call configurePush.
        actionView.setOnCheckedChangeListener(null)
        // The state is read again each time the menu is prepared, so the switch follows the push
        // manager's current answer rather than its own last position.
        actionView.isChecked = pushManager.isPushEnabledForEGuide(eGuideSlug)
        actionView.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            pushManager.configurePush(
                eGuideSlug, isChecked
            )
        }

        return super.onPrepareOptionsMenu(menu)
    }

    companion object {
        /**
         * onCreate reads this slug back under the same extra key to choose which messages and
         * eGuide to load.
         */
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, PushMessageListActivity::class.java)
                .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }
}
