/*
 * Wraps the bookmark DAO so that database work stays off the main thread. Writes run on new
 * threads and report no result. Reads run in AsyncTasks whose listeners are called on the main
 * thread.
 */
package com.zalvalor.eguide.bookmarks

import android.os.AsyncTask
import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.db.BookmarkDao
import com.zalvalor.eguide.db.entities.Bookmark

class BookmarkManager(val dao: BookmarkDao) {

    fun addBookmark(eGuide: BaseEGuide, section: Section): Bookmark {
        val bookmark = Bookmark(eGuide, section)
        // The bookmark is returned at once, before the insert finishes. Adding a duplicate is
        // ignored by the DAO.
        Thread { dao.addBookmark(bookmark) }.start()
        return bookmark
    }

    fun removeBookmark(bookmark: Bookmark) {
        Thread{dao.removeBookmark(bookmark)}.start();
    }

    fun getBookmark(eGuideSlug: String, sectionSlug: String, listener: (bookmark: Bookmark?) -> Unit) {

        object : AsyncTask<String, Unit, Bookmark>() {

            override fun doInBackground(vararg params: String): Bookmark? {
                // params[0] is the eGuide slug and params[1] is the section slug, in the order
                // given to execute. The listener receives null when no bookmark matches.
                return dao.getBookmark(params[0], params[1])
            }

            override fun onPostExecute(result: Bookmark?) {
                listener.invoke(result)
            }
        }.execute(eGuideSlug,sectionSlug)
    }

    /**
     * Returns the started task so that a caller can keep or cancel it.
     */
    fun getBookmarks(eGuideSlug: String, listener: (Array<Bookmark>) -> Unit): AsyncTask<String, Unit, Array<Bookmark>> {
        return BookmarkLoader(dao, listener).execute(eGuideSlug)
    }

}
