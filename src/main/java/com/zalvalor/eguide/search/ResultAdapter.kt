/*
 * Lists search results with the bold path and a match count on the first line and the snippet on
 * the second, keeping the items ordered by most matches first.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zalvalor.eguide.R

import kotlin.comparisons.compareValues

class ResultAdapter(context: Context) :
    ArrayAdapter<SearchResult>(context, android.R.layout.simple_list_item_2) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)

        val searchResult = getItem(position)!!
        val title = SpannableString(searchResult.pathString)
        // The bold span covers only the path; the builder copies it, so the appended " - " and the
        // count text stay plain.
        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // For 3 matches, the num_matches string is formatted with 3 and placed after the path.
        val matches = context.getString(R.string.num_matches, searchResult.numMatches)
        val text1 = SpannableStringBuilder(title)
            .append(" - ").append(matches)
        view.findViewById<TextView>(android.R.id.text1).text = text1

        view.findViewById<TextView>(android.R.id.text2).text = searchResult.snippet

        return view
    }

    /**
     * Sorting happens only in this override. Each add re-sorts the whole list in descending
     * numMatches, so adding results with 2 and then 5 matches shows 5 first.
     */
    override fun add(`object`: SearchResult?) {
        super.add(`object`)

        sort { a: SearchResult, b: SearchResult -> -compareValues(a.numMatches, b.numMatches) }
    }
}
