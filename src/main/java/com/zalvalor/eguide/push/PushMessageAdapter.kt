/*
 * Adapts an array of push messages to a two-line list row, with the message text on top and the
 * name or address of its link underneath. Each row also gets a trailing icon chosen from the
 * message's link type.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LINK_TYPE_INFORMATION
import com.zalvalor.eguide.api.models.LINK_TYPE_SECTION
import com.zalvalor.eguide.api.models.LINK_TYPE_WEB
import com.zalvalor.eguide.api.models.PushMessage

class PushMessageAdapter(
    context: Context,
    messages: Array<PushMessage>
): ArrayAdapter<PushMessage>(context, android.R.layout.simple_list_item_2, messages) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused as they are; every text and the icon are reassigned below, so
        // nothing from an earlier message stays visible.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        // The non-null assertion relies on positions coming from this adapter's own array of
        // non-null messages.
        val message = getItem(position)!!

        view.findViewById<TextView>(android.R.id.text1).let { mainText ->
            mainText.text = message.message

            // The subtitle falls back from section name to information name to web link and is
            // empty when all are null, e.g. a message with only a web link shows that link.
            val subText = message.sectionName
                ?: message.informationName
                ?: message.webLink
                ?: ""

            view.findViewById<TextView>(android.R.id.text2).text = subText

            // The trailing icon marks the link type: section and information links get the link
            // icon, web links the web-link icon, no link no icon (0).
            mainText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0,
                when (message.getLinkType()) {
                    LINK_TYPE_SECTION, LINK_TYPE_INFORMATION
                    -> R.drawable.ic_link
                    LINK_TYPE_WEB
                    -> R.drawable.ic_web_link
                    else -> 0
                },
                0
            )
        }

        return view
    }
}
