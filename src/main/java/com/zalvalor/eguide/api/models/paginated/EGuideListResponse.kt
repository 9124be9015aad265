/*
 * Fixes the paginated page's element type to EGuide; every field is passed unchanged to
 * BasePaginatedResponse.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.EGuide

class EGuideListResponse(
        limit: Int,
        offset: Int,
        next: String?,
        previous: String?,
        totalCount: Int,
        objects: Array<EGuide>): BasePaginatedResponse<EGuide>(limit, offset, next, previous, totalCount, objects)
