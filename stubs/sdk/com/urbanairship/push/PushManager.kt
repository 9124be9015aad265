// Stand-in for the Urban Airship SDK's PushManager: holds the listener that opened notifications are handed to.
package com.urbanairship.push

class PushManager {
    var notificationListener: NotificationListener? = null
}
