/*
 * Holds one walkthrough page's heading, body text and image as a data value.
 */
package com.zalvalor.eguide.walkthrough

import android.graphics.drawable.Drawable

data class Page(
        val heading: CharSequence,
        val text: CharSequence,
        val image: Drawable
) {

    /**
     * Returns just the heading, replacing the data class's default listing of every field.
     */
    override fun toString(): String {
        return heading.toString();
    }
}
