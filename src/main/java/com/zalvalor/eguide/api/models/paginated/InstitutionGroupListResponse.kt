/*
 * Fixes the paginated page's element type to InstitutionGroup; limit, offset, links, count and
 * objects pass straight to the base class.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.InstitutionGroup

class InstitutionGroupListResponse(
        limit: Int,
        offset: Int,
        next: String?,
        previous: String?,
        totalCount: Int,
        objects: Array<InstitutionGroup>): BasePaginatedResponse<InstitutionGroup>(limit, offset, next, previous, totalCount, objects)
