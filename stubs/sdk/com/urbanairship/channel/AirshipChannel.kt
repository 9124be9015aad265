// Stand-in for the Urban Airship SDK's AirshipChannel and TagEditor: id and tags kept in local preferences only.
package com.urbanairship.channel

import android.content.Context
import java.util.UUID

class AirshipChannel(context: Context) {
    private val preferences = context.getSharedPreferences("airship-channel", Context.MODE_PRIVATE)

    /**
     * Never null here, unlike Airship, whose channel id stays null until the channel is
     * registered.
     */
    val id: String = preferences.getString("id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }

    val tags: Set<String>
        get() = preferences.getStringSet("tags", null) ?: setOf()

    fun editTags() = TagEditor()

    inner class TagEditor {
        private val added = mutableSetOf<String>()
        private val removed = mutableSetOf<String>()

        fun addTag(tag: String): TagEditor {
            removed.remove(tag)
            added.add(tag)
            return this
        }

        fun removeTag(tag: String): TagEditor {
            added.remove(tag)
            removed.add(tag)
            return this
        }

        fun apply() {
            preferences.edit().putStringSet("tags", tags - removed + added).apply()
        }
    }
}
