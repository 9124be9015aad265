package com.zalvalor.eguide.login

import android.content.SharedPreferences
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.EGuideManager

/**
 * Responsible for storing the login information for the MEG account which
 * gives access to EGuides that require a login.
 */
class AccountManager(private val sharedPreferences: SharedPreferences,
                     private val eGuideManager: EGuideManager) {
    val PREF_USERNAME = "username"
    val PREF_TOKEN = "token"
    val PREF_EGUIDE_SLUGS = "eguide_slugs"
    val PREF_TEAM_IDS = "team_ids"

    /**
     * Store the login response and assume that the user is logged in afterwards.
     */
    fun setUserLoggedIn(loginResponse: LoginResponse) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads in this process already see the login.
        sharedPreferences.edit()
                .putString(PREF_USERNAME, loginResponse.username)
                .putString(PREF_TOKEN, loginResponse.getAccessToken())
                .putStringSet(PREF_EGUIDE_SLUGS, loginResponse.eguideSlugs)
                .putStringSet(PREF_TEAM_IDS, loginResponse.getTeamIds().map { it.toString() }.toSet())
                .apply()
    }

    /**
     * Clear all login information.
     */
    fun logOut() {
        // Draft mode is switched off along with the credentials when logging out.
        eGuideManager.disableDraftMode()
        sharedPreferences.edit()
                .remove(PREF_USERNAME)
                .remove(PREF_TOKEN)
                .remove(PREF_EGUIDE_SLUGS)
                .remove(PREF_TEAM_IDS)
                .apply()
    }

    /**
     * Returns the stored token. Throws a [NotLoggedInException] when not yet logged in.
     */
    @Throws(NotLoggedInException::class)
    fun getToken(): String {
        return sharedPreferences.getString(PREF_TOKEN, null) ?: throw NotLoggedInException()
    }

    /**
     * Returns the stored username. Throws a [NotLoggedInException] when not yet logged in.
     */
    @Throws(NotLoggedInException::class)
    fun getUsername(): String {
        return sharedPreferences.getString(PREF_USERNAME, null) ?: throw NotLoggedInException()
    }

    /**
     * Store the team ids.
     */
    fun setTeamIds(teamIds: Set<Int>) {
        sharedPreferences.edit().putStringSet(PREF_TEAM_IDS, teamIds.map { it.toString() }.toSet()).apply()
    }

    /**
     * Return the stored team ids.
     */
    fun getTeamIds(): Set<Int> {
        // toInt() throws NumberFormatException if a stored entry is not numeric. A missing key
        // yields an empty set.
        return (sharedPreferences.getStringSet(PREF_TEAM_IDS, setOf()) ?: setOf()).map { it.toInt() }.toSet()
    }

    /**
     * Returns the user data.
     */
    fun getUserData(): EGuideUserData {
        // Level is always USER_LEVEL_MIN and superuser always false here, whatever the account.
        return EGuideUserData(isLoggedIn(), getTeamIds(), USER_LEVEL_MIN, false)
    }

    /**
     * Returns the stored EGuide slugs
     */
    fun getEguideSlugs(): Set<String> {
        return sharedPreferences.getStringSet(PREF_EGUIDE_SLUGS, setOf()) ?: setOf()
    }

    /**
     * Returns the API key authorization string of the logged in user.
     */
    fun getAuthString(): String {
        // This checks only the token key. getUsername() can still throw if the username is absent.
        if (!isLoggedIn()) {
            throw NotLoggedInException()
        }

        // For username "u" and token "t" this gives "ApiKey u:t".
        return "ApiKey ${getUsername()}:${getToken()}"
    }

    /**
     * Returns if the user has been previously logged in.
     */
    fun isLoggedIn(): Boolean {
        // The presence of the token key alone counts as logged in.
        return sharedPreferences.contains(PREF_TOKEN)
    }

    /**
     * Check if an EGuide is accessible with the logged in user.
     */
    fun isEguideAccessible(eguide: EGuide): Boolean {
        // Guides without a login are always accessible. Otherwise the slug must be in the stored
        // set, which is empty after logOut.
        return if (!eguide.loginRequired) {
            true
        } else {
            getEguideSlugs().contains(eguide.slug)
        }
    }

    class NotLoggedInException : Exception("User is not logged in")

    companion object {
        val USER_LEVEL_MIN = 1
        val USER_LEVEL_MAX = 9
    }
}
