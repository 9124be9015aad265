// Stand-in for Firebase Analytics: keeps user properties and logged events in memory and logs them; sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    val userProperties = mutableMapOf<String, String>()
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
        Log.d(TAG, "User property $name = $value")
    }

    /**
     * Any name is stored here, unlike Firebase, which drops events whose names break its naming
     * rules.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        Log.d(TAG, "Event $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
