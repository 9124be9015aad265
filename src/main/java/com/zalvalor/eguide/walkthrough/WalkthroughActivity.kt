/*
 * Shows three walkthrough pages in a pager, with one button that steps forward. On the last page
 * the button records completion in the app preferences and closes the screen. A page-change
 * listener keeps the button label in step with the selected page, so both swiping and tapping
 * switch it between next and done.
 */
package com.zalvalor.eguide.walkthrough

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R

/**
 * Pages through the walkthrough; the button on the last page marks it complete and closes it.
 */
class WalkthroughActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walkthrough)

        val pages = listOf(
                page(R.string.walkthrough_heading_1, R.string.walkthrough_text_1, R.drawable.img_walkthrough_1),
                page(R.string.walkthrough_heading_2, R.string.walkthrough_text_2, R.drawable.img_walkthrough_2),
                page(R.string.walkthrough_heading_3, R.string.walkthrough_text_3, R.drawable.img_walkthrough_3))

        val pager = findViewById<ViewPager>(R.id.pager)
        pager.adapter = WalkthroughAdapter(this, pages)

        val btnNext = findViewById<Button>(R.id.btnNext)
        // The label starts as next because the pager opens on page 0 of three.
        btnNext.setText(R.string.walkthrough_next)
        btnNext.setOnClickListener {
            // With three pages, taps on pages 0 and 1 advance; a tap on page 2 takes the else
            // branch.
            if (pager.currentItem < pages.size - 1) {
                pager.currentItem++
            } else {
                megApplication.isWalkthroughComplete = true
                finish()
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                btnNext.setText(if (position == pages.size - 1) R.string.walkthrough_done else R.string.walkthrough_next)
            }
        })
    }

    private fun page(heading: Int, text: Int, image: Int) =
            Page(getString(heading), getString(text), ContextCompat.getDrawable(this, image)!!)

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, WalkthroughActivity::class.java)
        }
    }
}
