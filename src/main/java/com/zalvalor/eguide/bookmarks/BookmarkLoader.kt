/*
 * Runs one eGuide's bookmark query on a background thread, then passes the resulting array to the
 * listener on the main thread.
 */
package com.zalvalor.eguide.bookmarks

import android.os.AsyncTask
import com.zalvalor.eguide.db.BookmarkDao
import com.zalvalor.eguide.db.entities.Bookmark

class BookmarkLoader(val dao: BookmarkDao, val listener: (Array<Bookmark>) -> Unit) : AsyncTask<String, Unit, Array<Bookmark>>() {

    override fun doInBackground(vararg params: String): Array<Bookmark> {
        // Only the first value given to execute is used as the eGuide slug.
        return dao.getBookmarks(params.first())
    }

    override fun onPostExecute(result: Array<Bookmark>) {
        listener.invoke(result)
    }
}
