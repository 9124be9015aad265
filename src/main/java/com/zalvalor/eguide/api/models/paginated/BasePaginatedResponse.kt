/*
 * Holds one page of a paginated list response: limit, offset, links to neighbouring pages, total
 * count and that page's objects.
 */
package com.zalvalor.eguide.api.models.paginated

import com.google.gson.annotations.SerializedName

abstract class BasePaginatedResponse<T>(
        val limit: Int,
        val offset: Int,
        val next: String?,
        val previous: String?,
        @SerializedName("total_count") val totalCount: Int,
        val objects: Array<T>) {

    override fun toString(): String {
        return objects.contentToString()
    }

}
