/*
 * Fixes the paginated page's element type to PushMessage; all six constructor values pass
 * unchanged to BasePaginatedResponse.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.PushMessage

class PushMessageListResponse(
        limit: Int,
        offset: Int,
        next: String?,
        previous: String?,
        totalCount: Int,
        objects: Array<PushMessage>
): BasePaginatedResponse<PushMessage>(limit, offset, next, previous, totalCount, objects)
