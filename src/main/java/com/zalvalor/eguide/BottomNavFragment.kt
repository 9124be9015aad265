/*
 * Bottom navigation bar for the home, information and bookmarks screens. When its view is created
 * it highlights the button for the host activity's type and routes all three buttons to its click
 * handler. It also loads the eGuide asynchronously to color the bar; if the color's darkness
 * differs from the darkTheme flag, it detaches and reattaches itself so onCreateView inflates
 * again with the other nav theme. Clicking any button but the current one starts the matching
 * activity for the same eGuide slug, with FLAG_ACTIVITY_CLEAR_TOP and a clip-reveal animation
 * starting from the button.
 */
package com.zalvalor.eguide

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.information.InformationListActivity
import com.zalvalor.eguide.utils.isDarkColor
import com.zalvalor.eguide.utils.parseColor

class BottomNavFragment : Fragment(), View.OnClickListener {

    val selectedItemScale = 1.2f
    val selectedItemAlpha = 1f

    /**
     * Chooses the nav theme in onCreateView. It starts dark and is flipped by setupNavStyle once
     * the eGuide color is known.
     */
    var darkTheme = true

    val eGuideSlug: String? by lazy {
        (activity as? BaseActivity)?.getEGuideSlugOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps darkTheme across activity recreation, so the bar inflates
        // with the last chosen theme.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The wrapper applies the nav theme only to this fragment's inflation, not to the host
        // activity.
        val contextThemeWrapper = ContextThemeWrapper(activity,
                if (darkTheme)  R.style.AppTheme_NavBar else R.style.AppTheme_NavBar_Light)
        val localInflater = inflater.cloneInContext(contextThemeWrapper)
        return localInflater.inflate(R.layout.fragment_bottom_nav, container, false)
    }

    fun getCurrentItem() : Int? {
        return when (activity) {
            is InformationListActivity,
            is InformationDetailActivity -> R.id.btnInfo
            is HomeActivity -> R.id.btnHome
            is BookmarksActivity -> R.id.btnBookmarks
            else -> null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navLayout = view.findViewById<View>(R.id.bottom_navigation)
        setupNavStyle(navLayout)
        getCurrentItem()?.let { selectItem(it) }
        navLayout.findViewById<View>(R.id.btnInfo).setOnClickListener(this)
        navLayout.findViewById<View>(R.id.btnHome).setOnClickListener(this)
        navLayout.findViewById<View>(R.id.btnBookmarks).setOnClickListener(this)
    }

    fun setupNavStyle(navLayout: View) {
        eGuideSlug?.let { eGuideSlug ->
            (activity?.application as? MegApplication)?.eGuideLoader?.loadEGuideAsync(eGuideSlug, null) { eGuide, _ ->
                eGuide.actionBarColorString?.parseColor()?.let { color ->
                    navLayout.background = ColorDrawable(color)
                    // recreate if theme goes from light <-> dark
                    val darkTheme = color.isDarkColor
                    // Reattaching only when the flag changes stops a loop: after the reattach,
                    // setupNavStyle runs again and finds the same value.
                    if (darkTheme != this.darkTheme) {
                        this.darkTheme = darkTheme
                        fragmentManager?.beginTransaction()
                                ?.detach(this)
                                ?.attach(this)
                                ?.commit()
                    }
                }
            }
        }
    }

    fun selectItem(id: Int) {
        // Nothing happens if the view or a view with that id is missing.
        view?.findViewById<ImageView>(id)?.let { item ->
            item.isActivated = true
            item.scaleX = selectedItemScale
            item.scaleY = selectedItemScale
            item.alpha = selectedItemAlpha
        }
    }

    override fun onClick(view: View?) {
        activity?.let { activity ->

            val slug = (activity as BaseActivity).eGuideSlug

            val intent = when (view?.id) {
                // This branch is checked first, so tapping the current screen's button yields no
                // intent and nothing starts.
                getCurrentItem() -> null
                R.id.btnInfo -> InformationListActivity.createIntent(activity, slug)
                R.id.btnHome -> HomeActivity.createIntent(activity, slug)
                R.id.btnBookmarks -> BookmarksActivity.createIntent(activity, slug)
                else -> null
            }?.apply {
                // With CLEAR_TOP, if the target activity is already in the back stack, the
                // activities above it are removed rather than a duplicate being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            if (intent != null && view != null) {
                startActivity(intent, ActivityOptionsCompat.makeClipRevealAnimation(
                        view, 0, 0, view.width, view.height).toBundle())
            }
        }
    }
}
