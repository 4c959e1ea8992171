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

/** Unread group-chat and chat-room messages. */
class NotificationChatRoom(context: Context, notificationManager: NotificationManagerCompat, systemNotificationManager: NotificationManager,
                           ownPresenceManager: OwnPresenceManager, chatApi: IChatApi, imData: IImData)
    : ImNotification(context, notificationManager, systemNotificationManager, ownPresenceManager, chatApi, imData, true,
        NotificationChannelId.CHAT_ROOM_CHANNEL_ID, R.string.tNotificationChannelChatRoomTitle, ENotificationType.ChatRoom, 20_000,
        BriaVoipServiceIntent.NOTIFICATION_REPLY_ACTION_CHATROOM, BriaVoipServiceIntent.NOTIFICATION_MARK_AS_READ_CHATROOM,
        BriaVoipServiceIntent.NOTIFICATION_DISMISSED_CHAT_ROOM)
