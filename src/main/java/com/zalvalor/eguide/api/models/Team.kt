/*
 * Names a team; its id is passed on to BaseTeam.
 */
package com.zalvalor.eguide.api.models

class Team(val name: String, id: Int) : BaseTeam(id) {
}
