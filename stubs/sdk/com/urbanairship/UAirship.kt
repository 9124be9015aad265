// Stand-in for the Urban Airship SDK's UAirship: ready as soon as takeOff returns; no server, no sending.
package com.urbanairship

import android.app.Application
import android.content.Context
import com.urbanairship.channel.AirshipChannel
import com.urbanairship.push.PushManager

class UAirship private constructor(context: Context) {
    val channel = AirshipChannel(context)
    val pushManager = PushManager()

    companion object {
        private var airship: UAirship? = null

        @JvmStatic
        fun takeOff(application: Application) {
            airship = UAirship(application)
        }

        @JvmStatic
        fun shared(): UAirship = airship ?: throw IllegalStateException("takeOff must be called first")

        // Calls back at once; Airship waits for takeOff instead.
        @JvmStatic
        fun shared(callback: (UAirship) -> Unit) = callback(shared())
    }
}
