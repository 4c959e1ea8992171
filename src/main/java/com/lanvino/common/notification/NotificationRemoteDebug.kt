/*
 * Keeps an ongoing remote-debug notification in step with remote debug status messages and a user
 * setting. On construction it registers with the remote debug controller and the settings, caches
 * the setting, and on Android O and later creates the service-messages channel that the
 * notification is posted to. Only status messages in the REMOTE_DEBUG category reach
 * updateRemoteDebugNotification, which posts or cancels the notification. Turning the setting off
 * cancels it at once. Call destroy when done so that both registrations are removed.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder

/**
 * mNotificationManager posts and cancels the notification, while notificationManager is used only
 * to create the channel.
 */
class NotificationRemoteDebug(val mAppContext: Context,
                              val mNotificationManager: NotificationManagerCompat,
                              val notificationManager: NotificationManager,
                              private val remoteDebugController: RemoteDebugController,
                              private val settings: Settings) : IRemoteDebugCtrlObserver {
    private val TAG = NotificationRemoteDebug::class.java.simpleName
    /**
     * Kept in a field so that destroy can detach the same instance that init attached.
     */
    private var mSettingsObserver: ISettingsObserver
    /**
     * A cached copy of the setting, read in init and refreshed by the settings observer, so the
     * setting is not queried on every status message.
     */
    private var mNotificationsRemoteDebugEnabled = false

    init {
        remoteDebugController.observable.attachWeakObserver(this)
        mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
                    mNotificationsRemoteDebugEnabled = settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
                    if (!mNotificationsRemoteDebugEnabled) {
                        // Cancelling here removes a notification that is already showing, instead
                        // of leaving it up until the next status message arrives.
                        mNotificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
                    }
                }
            }
        }
        settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsRemoteDebugEnabled))

        // Notification channels exist only from Android O onward, so older versions post without
        // creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mAppContext.getString(R.string.tNotificationChannelServiceMessagesTitle)
            val description = mAppContext.getString(R.string.tNotificationChannelServiceMessagesDescription)
            // Minimum importance makes these service messages quiet and low in the shade.
            val importance = NotificationManager.IMPORTANCE_MIN

            val channel = NotificationChannel(NotificationChannelId.SERVICE_MESSAGES_CHANNEL_ID, name, importance)
            channel.description = description
            channel.setShowBadge(false)

            notificationManager.createNotificationChannel(channel)
        }
    }

    fun destroy() {
        remoteDebugController.observable.detachObserver(this)
        settings.detachObserver(mSettingsObserver)
    }

    /**
     * Messages in other categories are ignored, and notifBar decides whether the notification is
     * shown or hidden.
     */
    override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
        if (remoteDebugStatusMessage.category == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
            updateRemoteDebugNotification(remoteDebugStatusMessage.notifBar)
        }
    }

    fun updateRemoteDebugNotification(bShow: Boolean) {
        // Shown only while the remote debug notification setting is on.
        if (bShow && mNotificationsRemoteDebugEnabled) {
            val iconIdRemoteDebug = R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging

            val notifType = NotificationParams.ENotificationType.RemoteDebug
            // The enum ordinal is the notification id and also the PendingIntent request code, and
            // both cancel calls reuse it, so all of these must stay the same value.
            val notifId = notifType.ordinal

            val notifBuilder = NotificationCompat.Builder(mAppContext, NotificationChannelId.SERVICE_MESSAGES_CHANNEL_ID)
            notifBuilder.setShowWhen(false)
            notifBuilder.setContentTitle(mAppContext.getString(R.string.tRemoteDebug))
            notifBuilder.setContentText(mAppContext.getString(R.string.tRemoteDebugIsConnected))
            // An ongoing notification cannot be swiped away by the user, so it disappears only
            // through one of the cancel calls.
            notifBuilder.setOngoing(true)

            val activityIntent = Intent(mAppContext, ModuleClassFinder.instance.mainActivityClass)
            // The custom action lets the main activity tell that it was opened from this
            // notification.
            activityIntent.action = "NOTIFICATION_HDA"

            val resultPendingIntent = PendingIntent.getActivity(
                    mAppContext,
                    notifType.ordinal,
                    activityIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
            notifBuilder.setContentIntent(resultPendingIntent)
            notifBuilder.setSmallIcon(iconIdRemoteDebug)

            NotificationHelper.postNotification(notifId, notifBuilder.build(), mNotificationManager)
            NotificationHelper.addToActiveMap(notifType, notifId)
        } else {
            // This runs when bShow is false or the setting is off, and it cancels even if nothing
            // was posted.
            mNotificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
        }
    }
}
