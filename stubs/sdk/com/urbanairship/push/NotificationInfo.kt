// Stand-in for the Urban Airship SDK's NotificationInfo, PushMessage and NotificationActionButtonInfo.
package com.urbanairship.push

import android.os.Bundle

class NotificationInfo(val message: PushMessage)

class PushMessage(val pushBundle: Bundle)

/**
 * Empty, unlike Airship's class.
 */
class NotificationActionButtonInfo
