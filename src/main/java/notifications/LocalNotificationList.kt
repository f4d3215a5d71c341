package notifications

import com.soltavel.toys.jkml.notification.LocalNotificationItem

/** The items of assets/local_notification.json. */
class LocalNotificationList : ArrayList<LocalNotificationItem>()
