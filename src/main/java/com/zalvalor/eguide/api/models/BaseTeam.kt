/*
 * Holds only a team id and does not extend BaseModel.
 */
package com.zalvalor.eguide.api.models

open class BaseTeam(val id: Int)
