package com.zalvalor.eguide.walkthrough

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.zalvalor.eguide.R

/**
 * WalkthroughAdapter, Adapter of the View Pager of the Walkthrough, it puts every Page into the pager.
 *
 * @param context Provide Context, from which the Adapter can use all resources and an inflater
 * @param pages Provide List of Pages to put into the Walkthrough
 */
class WalkthroughAdapter(val context: Context, val pages: List<Page>): PagerAdapter() {

    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return pages.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return pages[position].heading
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]

        // The view is inflated with attachToRoot false so the explicit addView below adds it
        // exactly once.
        val view = inflater.inflate(R.layout.page_walkthrough, container, false)
        view.findViewById<ImageView>(R.id.imgImage).setImageDrawable(page.image)
        view.findViewById<TextView>(R.id.tvHeading).text = page.heading
        view.findViewById<TextView>(R.id.tvText).text = page.text
        // The tag links the view back to the Page it shows.
        view.tag = page
        // The pager does not attach the view, so it is added here and removed again in
        // destroyItem.
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The item key is the inflated view itself, so a page matches only by identity with the
        // view made for it.
        return obj === view
    }
}
