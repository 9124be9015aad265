/*
 * Handles opened Urban Airship push notifications by reading an eGuide slug, a section slug and a
 * web link from the push bundle and routing the user to match. A section link wins over a web
 * link, and both need an eGuide slug. The handler returns true only when it has started something,
 * and the action-button and dismiss callbacks do nothing.
 */
package com.zalvalor.eguide.push

import android.content.Context
import android.content.Intent
import com.zalvalor.eguide.section.SectionActivity
import com.zalvalor.eguide.utils.openInBrowser
import com.urbanairship.push.NotificationActionButtonInfo
import com.urbanairship.push.NotificationInfo
import com.urbanairship.push.NotificationListener

class MegAirshipReceiver(val context: Context) : NotificationListener {

    /**
     * Keys of the push payload extras read in onNotificationOpened.
     */
    val BUNDLE_WEB_LINK = "web_link"
    val BUNDLE_EGUIDE_SLUG = "eguide_slug"
    val BUNDLE_SECTION_SLUG = "sectionid"

    override fun onNotificationPosted(notificationInfo: NotificationInfo): Unit = TODO("Not yet implemented")

    override fun onNotificationOpened(notificationInfo: NotificationInfo): Boolean {
        val payload = notificationInfo.message.pushBundle
        val eGuideSlug = payload.getString(BUNDLE_EGUIDE_SLUG)
        val sectionSlug = payload.getString(BUNDLE_SECTION_SLUG)
        val webLink = payload.getString(BUNDLE_WEB_LINK)

        when {
            eGuideSlug != null && !sectionSlug.isNullOrBlank() -> {
                SectionActivity.createIntent(context, eGuideSlug, sectionSlug).apply {
                    // The stored context need not be an Activity, and starting an activity from a
                    // non-Activity context requires NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(this)
                }
                return true
            }
            eGuideSlug != null && !webLink.isNullOrBlank() -> {
                openInBrowser(context, webLink)
                return true
            }
        }
        // Returning false reports the notification as not handled here, e.g. a payload with a web
        // link but no eGuide slug.
        return false
    }

    override fun onNotificationForegroundAction(
        notificationInfo: NotificationInfo,
        actionButtonInfo: NotificationActionButtonInfo
    ): Boolean = false

    override fun onNotificationBackgroundAction(
        notificationInfo: NotificationInfo,
        actionButtonInfo: NotificationActionButtonInfo
    ): Unit = Unit

    override fun onNotificationDismissed(notificationInfo: NotificationInfo): Unit = Unit
}
