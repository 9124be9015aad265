/*
 * A group within an institution, identified by slug and displayed by its name.
 */
package com.zalvalor.eguide.api.models

class InstitutionGroup(
    id: Int, order: Int,
    val logo: String?, val description: String,
    val name: String, val slug: String
) : BaseModel(id, order) {

    override fun toString(): String = name
}
