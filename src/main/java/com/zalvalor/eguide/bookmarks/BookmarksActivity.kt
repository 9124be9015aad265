/*
 * Lists the bookmarks saved for one eGuide and opens the section of the bookmark that is tapped.
 * onCreate wires up the list and its empty-state message, then styles the action bar once the
 * eGuide content loads. The bookmarks themselves load in onPostResume, so the list is refreshed
 * each time the screen comes back to the foreground. A progress indicator stays visible until the
 * query's listener fills the adapter.
 */
package com.zalvalor.eguide.bookmarks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.section.SectionActivity

/**
 * Activity that displays a users current bookmarks for a specific eGuide.
 *
 *
 * Expected [android.content.Intent] parameters:
 *  * "eguide-slug"
 *
 */
class BookmarksActivity : BaseActivity(), AdapterView.OnItemClickListener {

    companion object {

        /**
         * Creates an [Intent] that will launch the [BookmarksActivity] with the provided parameters.
         */
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, BookmarksActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_bottom_nav)

        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this

        val emptyMessage = findViewById<TextView>(R.id.empty)
        emptyMessage.text = getString(R.string.no_bookmarks)
        emptyMessage.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_bookmarks, 0, 0)
        // The ListView shows this message whenever its adapter holds no items, for example when
        // the eGuide has zero bookmarks.
        listView.emptyView = emptyMessage


        // The callback styles the action bar from the loaded content. The metadata argument is not
        // used.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent: EGuideContent, eGuideMeta: EGuideMeta ->
            applyActionbarStyle(eGuideContent, null, false)
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        val listView = findViewById<ListView>(R.id.list)

        // Reloading here, rather than in onCreate, picks up bookmarks that were added or removed
        // on another screen, such as a section opened from this list.
        loadBookmarks(eGuideSlug, listView)
    }

    fun loadBookmarks(eGuideSlug: String, listView: ListView) {
        setProgressVisible(true)
        megApplication.bookmarks.getBookmarks(eGuideSlug) { bookmarksArray: Array<Bookmark> ->
            if (!isFinishing) {
                // With simple_list_item_1, ArrayAdapter shows each bookmark's toString() as the
                // row text.
                listView.adapter = ArrayAdapter<Bookmark>(this, android.R.layout.simple_list_item_1, bookmarksArray)
                setProgressVisible(false)
            }
        }
    }


    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The item is a Bookmark from the adapter set in loadBookmarks. Its two slugs identify the
        // section to open.
        val bookmark = parent.getItemAtPosition(position) as Bookmark
        // The reveal grows from the tapped row's own bounds: from its top-left corner (0,0) out to
        // its full width and height.
        startActivity(SectionActivity.createIntent(this, bookmark.eGuideSlug, bookmark.sectionSlug),
                ActivityOptionsCompat.makeClipRevealAnimation(parent, 0, 0, view.width, view.height).toBundle())
    }

}
