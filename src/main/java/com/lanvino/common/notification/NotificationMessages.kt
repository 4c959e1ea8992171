package com.lanvino.common.notification

import android.app.NotificationManager
import android.content.Context
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.util.BriaVoipServiceIntent

/** Unread one-to-one messages. */
class NotificationMessages(context: Context, notificationManager: NotificationManagerCompat, systemNotificationManager: NotificationManager,
                           ownPresenceManager: OwnPresenceManager, chatApi: IChatApi, imData: IImData)
    : ImNotification(context, notificationManager, systemNotificationManager, ownPresenceManager, chatApi, imData, false,
        NotificationChannelId.IM_CHANNEL_ID, R.string.tNotificationChannelImTitle, ENotificationType.Message, 10_000,
        BriaVoipServiceIntent.NOTIFICATION_REPLY_ACTION, BriaVoipServiceIntent.NOTIFICATION_MARK_AS_READ,
        BriaVoipServiceIntent.NOTIFICATION_DISMISSED_MESSAGE) {

    /** The app shuts down: its message notifications go. */
    fun onShutdown() = cancelAll()
}
