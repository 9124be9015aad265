/*
 * An institution with its groups; the internal constructor fills empty values and no groups, and
 * toString shows the name.
 */
package com.zalvalor.eguide.api.models

class Institution(
    id: Int, order: Int,
    val logo: String?, val description: String,
    val name: String, val slug: String,
    val groups: Array<InstitutionGroup>
) : BaseModel(id, order) {

    internal constructor() : this(0, 0, "", "", "", "", arrayOf())

    override fun toString(): String = name

}
