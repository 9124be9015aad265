package com.zalvalor.eguide.api.models

/**
 * An image to display at the top of the section.
 */
class SectionImage(id: Int, order: Int, val image: String) : BaseModel(id, order) {

    /**
     * No-argument constructor with an empty image path and zero id and order.
     */
    constructor(): this(0, 0, "")

}
