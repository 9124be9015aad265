/*
 * Supplies grid cells for an array of sections, choosing one cell layout per adapter from the icon
 * style. Each cell shows the section name, applies the section color in a layout-specific way, and
 * loads the section icon over the network at a fixed pixel size, tinted only for tintable icons.
 * Recycled cells reuse their stored view holder instead of looking views up again.
 */
package com.zalvalor.eguide.home

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiManager
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.EGuideImageLoader
import com.zalvalor.eguide.utils.parseColor

class SectionGridAdapter(
    context: Context,
    sections: Array<Section>,
    val imageLoader: EGuideImageLoader,
    iconStyle: String
) : ArrayAdapter<Section>(context, R.layout.grid_item_section_default, R.id.text, sections) {

    /**
     * Icon and background are nullable because findViewById returns null when the chosen layout
     * lacks those ids.
     */
    private data class ViewHolder(val textView: TextView, val iconView: ImageView?, val backgroundView: View?)

    /**
     * Converted to whole pixels and passed as the requested size for every icon load.
     */
    val iconSize = context.resources.getDimensionPixelSize(R.dimen.section_icon_size)
    /**
     * Fixed for the adapter's lifetime; any unrecognised style falls back to the default layout.
     */
    val layout = when (iconStyle) {
        EGuideContent.ICON_SHAPE_SQUARE -> R.layout.grid_item_section_square
        EGuideContent.ICON_SHAPE_TILE -> R.layout.grid_item_section_tile
        EGuideContent.ICON_SHAPE_LARGE_SQUARE -> R.layout.grid_item_section_large_square
        else -> R.layout.grid_item_section_default
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        // Recycling is valid because every cell from this adapter uses the same layout, so a
        // convertView always carries a ViewHolder tag.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(layout, parent, false)
            val textView = view.findViewById<TextView>(R.id.text)
            val iconView = view.findViewById<ImageView>(R.id.icon)
            val backgroundView = view.findViewById<View>(R.id.background)
            viewHolder = ViewHolder(textView, iconView, backgroundView)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }

        // All layouts have a textView; iconView and backgroundView are null if the layout doesn't contain them
        val section = getItem(position)!!
        // Null when the section has no color, in which case no color styling is applied below.
        val sectionColor = section.color?.parseColor()
        viewHolder.textView.text = section.name
        if (sectionColor != null) {
            when (layout) {
                R.layout.grid_item_section_square -> {
                    // TODO: is there a cleaner way to do this than casting to GradientDrawable?
                    val drawable = ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.bg_icon_square,
                        context.theme
                    )!!.mutate() as GradientDrawable
                    drawable.setColor(sectionColor)
                    viewHolder.backgroundView?.background = drawable
                }
                R.layout.grid_item_section_tile -> {
                    viewHolder.backgroundView?.setBackgroundColor(sectionColor)
                }
                R.layout.grid_item_section_large_square -> {
                    viewHolder.textView.setBackgroundColor(sectionColor)
                }
                else -> { // grid_item_section_default
                    viewHolder.textView.setTextColor(sectionColor)
                }
            }
        }

        // The icon is loaded only when the section has an icon URL and prepending the current
        // backend's base URL yields a non-null result.
        section.iconUrl?.let { iconUrl ->
            iconUrl.prependBaseUrl(ApiManager(context).currentBackend)?.let {
                // Tintable icons take the section color, or the default section color when the
                // section has none; other icons get a null tint and keep their own colors.
                val iconTint = if (section.icon?.isTintable() == true) {
                    sectionColor ?: ResourcesCompat.getColor(context.resources, R.color.defaultSectionColor, context.theme)
                } else {
                    null
                }
                viewHolder.iconView?.setNetworkImage(
                    imageLoader,
                    it,
                    null,
                    iconSize,
                    tintColor = iconTint
                )
            }
        }

        return view
    }
}
