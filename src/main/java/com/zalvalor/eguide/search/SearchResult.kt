package com.zalvalor.eguide.search

import com.zalvalor.eguide.api.models.Section

/**
 * A section holding the search query: its path of names from the top, the number of matches and a
 * highlighted snippet around the first one.
 */
data class SearchResult(
        val section: Section,
        val pathString: String,
        val numMatches: Int,
        val snippet: CharSequence
)
