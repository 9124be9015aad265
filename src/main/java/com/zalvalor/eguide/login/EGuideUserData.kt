package com.zalvalor.eguide.login

/**
 * Contains the user data.
 */
data class EGuideUserData(val authenticated: Boolean = false,
                          val teams: Set<Int> = setOf(),
                          val level: Int = AccountManager.USER_LEVEL_MIN,
                          val superuser: Boolean = false)
