/*
 * Adapts a list of EGuide objects for a ListView, either grouped under InstitutionGroup header
 * rows or as one flat list, and filters it by a search term. add() files each guide under its
 * groups in a sorted tree, flattens the tree into flatHierarchy (the rows actually shown) and
 * copies that into flatHierarchyAll (the unfiltered snapshot). The Filter searches the snapshot
 * and the tree, then writes its result back into flatHierarchy, which getCount, getItem and
 * getView read.
 */
package com.zalvalor.eguide.eguide_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.BaseModel
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.InstitutionGroup

import java.util.TreeMap

class HierarchicalEGuideAdapter(val context: Context, eGuides: List<EGuide>, val eGuideSlugs: Set<String>, val grouping: Boolean = true) : BaseAdapter(), Filterable {

    private val VIEW_TYPE_GROUP: Int = 0
    private val VIEW_TYPE_EGUIDE: Int = 1
    private val NUM_VIEW_TYPES: Int = 2

    /**
     * Groups are ordered by name, with the null key (guides without a group) before all others;
     * two groups whose names compare equal share one key.
     */
    private val hierarchy = TreeMap<InstitutionGroup?, MutableCollection<EGuide>>(Comparator { e1: InstitutionGroup?, e2: InstitutionGroup? ->
        if (e1 == null || e2 == null) {
            if (e1 == null) (if (e2 == null) 0 else -1) else 1
        } else {
            e1.name.compareTo(e2.name)
        }
    })
    private val flatHierarchy = mutableListOf<BaseModel>()
    private var flatHierarchyAll: Array<BaseModel> = arrayOf()

    init {
        add(eGuides)
    }

    fun clear() {
        hierarchy.clear()
        flatHierarchy.clear()
        flatHierarchyAll = arrayOf()
        notifyDataSetChanged()
    }

    fun add(eGuides: Collection<EGuide>) {
        if (grouping) {
            eGuides.forEach {
                if (it.institution.groups.isEmpty()) {
                    // A guide with no groups goes under the null key, while a guide in two groups
                    // is added to both lists and so appears twice in the rows.
                    hierarchy.getOrPut(null, { mutableListOf() }).add(it)
                } else {
                    it.institution.groups.forEach { group ->
                        hierarchy.getOrPut(group, {
                            mutableListOf()
                        }).add(it)
                    }
                }
            }
            // Rebuilt from the whole tree on each add, so earlier entries are not duplicated. In
            // flat mode the new eGuides are appended to the unfiltered snapshot instead.
            flatHierarchy.clear()
            hierarchy.forEach {
                if (it.key != null) {
                    // The null key gets no header row, so ungrouped guides are listed first
                    // without a heading.
                    flatHierarchy.add(it.key!!)
                }
                flatHierarchy.addAll(it.value)
            }
        } else {
            // Flat mode never fills the tree, so the rows are the previous snapshot followed by
            // the new guides in the order given.
            flatHierarchy.clear()
            flatHierarchy.addAll(flatHierarchyAll)
            flatHierarchy.addAll(eGuides)
        }
        // The filter searches this snapshot; because the shown rows were just rebuilt in full, any
        // active filter result is replaced.
        flatHierarchyAll = flatHierarchy.toTypedArray()
        notifyDataSetChanged()
    }

    /**
     * Returns a drawable resource: unlocked when login is required and the slug is in eGuideSlugs,
     * locked when login is required otherwise, and 0 (no drawable) when no login is needed.
     */
    fun getAccessIcon(eGuide: EGuide) = if (eGuide.loginRequired) {
        val hasSlug = eGuideSlugs.contains(eGuide.slug)
        if (hasSlug) R.drawable.ic_unlocked else R.drawable.ic_locked
    } else {
        0
    }

    override fun getItem(position: Int): Any {
        return flatHierarchy[position]
    }

    /**
     * The type picks the layout in getView; values 0 and 1 stay below getViewTypeCount, as
     * ListView requires for recycling rows.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is EGuide -> VIEW_TYPE_EGUIDE
        is InstitutionGroup -> VIEW_TYPE_GROUP
        else -> throw IllegalArgumentException()
    }

    override fun getViewTypeCount(): Int = NUM_VIEW_TYPES

    /**
     * ListView hands back only a convertView of the same view type, so it already has the right
     * layout; both layouts must hold a TextView with id text.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if (v == null) {
            val inflater = LayoutInflater.from(context)
            val layout = when (getItemViewType(position)) {
                VIEW_TYPE_EGUIDE -> R.layout.item_eguide
                VIEW_TYPE_GROUP -> R.layout.item_header
                else -> throw IllegalArgumentException()
            }
            v = inflater.inflate(layout, parent, false)
        }

        val tv = v!!.findViewById<TextView>(R.id.text)
        when (val item = getItem(position)) {
            is EGuide -> {
                // All four drawable slots are set on every bind, so a recycled row drops any icon
                // left from an earlier guide.
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, getAccessIcon(item), 0)
                tv.text = item.name
                val textColor = if (item.publicApp) ResourcesCompat.getColor(context.resources, android.R.color.primary_text_light, context.theme) else ResourcesCompat.getColor(context.resources, android.R.color.tertiary_text_light, context.theme)
                tv.setTextColor(textColor)
            }
            is InstitutionGroup -> {
                tv.text = item.name
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_institution, 0, 0, 0)
            }
        }
        return v
    }

    override fun getCount(): Int {
        return flatHierarchy.size
    }

    override fun getItemId(position: Int) = flatHierarchy[position].id.toLong()

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A guide matches when the term occurs, ignoring case, in its name, keywords,
             * institution name or any of its institution's group names. A header matches when any
             * guide filed under it matches, so a kept header is followed by a kept guide; for
             * example, the term "bio" keeps header "Sciences" if the guide "Biology" is under it.
             */
            fun matches(item: BaseModel, searchTerm: CharSequence): Boolean {
                when (item) {
                    is EGuide -> {
                        if (item.name.contains(searchTerm, ignoreCase = true)) return true
                        if (item.keywords?.contains(searchTerm, ignoreCase = true) == true) return true
                        if (item.institution.name.contains(searchTerm, ignoreCase = true)) return true
                        if (item.institution.groups.any { it.name.contains(searchTerm, ignoreCase = true) }) return true
                    }
                    is InstitutionGroup -> {
                        hierarchy[item]!!.forEach { guide ->
                            if (matches(guide, searchTerm)) return true
                        }
                    }
                }
                return false
            }

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                if (constraint.isNullOrBlank()) {
                    results.values = flatHierarchyAll.asList()
                    results.count = flatHierarchyAll.size
                    return results
                }
                val filtered = mutableListOf<BaseModel>()
                flatHierarchyAll.forEach {
                    if (matches(it, constraint)) {
                        filtered.add(it)
                    }
                }
                results.values = filtered
                results.count = filtered.size
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs after performFiltering and replaces the shown rows with the result list.
                @Suppress("UNCHECKED_CAST")
                val filtered = results!!.values as List<BaseModel>
                flatHierarchy.clear()
                flatHierarchy.addAll(filtered)
                notifyDataSetInvalidated()
            }
        }
    }
}
