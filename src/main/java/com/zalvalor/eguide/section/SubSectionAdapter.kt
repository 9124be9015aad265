/*
 * Shows an array of Section items as list rows from item_subsection, with ArrayAdapter filling
 * each row, and when a tint color is given, recolors the row's text and its compound drawables to
 * that color.
 */
package com.zalvalor.eguide.section

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Section

/**
 * Adapter for subsection list items, optionally tinted
 */
class SubSectionAdapter (context: Context, sections: Array<Section>, val tintColor: Int?):
        ArrayAdapter<Section>(context, R.layout.item_subsection, sections) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getView(position, convertView, parent).apply {
            // Tint if color specified
            tintColor?.let { tintColor ->
                val textView = findViewById<TextView>(R.id.text)
                textView.setTextColor(tintColor)
                for (drawable in textView.compoundDrawables) {
                    // Empty compound drawable slots are null, so the safe call skips them.
                    drawable?.setTint(tintColor)
                }
            }
        }
    }
}
