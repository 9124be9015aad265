/*
 * Stores per-eGuide push subscription as Airship channel tags named by the eGuide slug. It also
 * records in the private "push" preferences that a slug has been configured. configurePush waits
 * for the shared Airship instance, adds or removes the tag, then marks the slug as configured.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.SharedPreferences

import androidx.core.app.NotificationManagerCompat

import com.urbanairship.UAirship

class PushMessageManager(val context: Context) {
    private val pushPreferences: SharedPreferences =
        context.getSharedPreferences("push", Context.MODE_PRIVATE)

    fun setPushConfigured(eGuideSlug: String) {
        pushPreferences.edit().putBoolean(eGuideSlug, true).apply()
    }

    fun isPushConfigured(eGuideSlug: String): Boolean {
        return pushPreferences.getBoolean(eGuideSlug, false)
    }

    fun configurePush(eGuideSlug: String, enable: Boolean) {
        UAirship.shared { airship ->
            val editor = airship.channel.editTags()
            if (enable) {
                editor.addTag(eGuideSlug)
            } else {
                editor.removeTag(eGuideSlug)
            }
            editor.apply()
            // This runs for both enabling and disabling, so isPushConfigured means a choice was
            // made, not that push is on.
            setPushConfigured(eGuideSlug)
        }
    }

    fun isPushEnabledForEGuide(eGuideSlug: String): Boolean {
        return UAirship.shared().channel.tags.contains(eGuideSlug)
    }

    fun areNotificationAllowed(): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
