/*
 * Keeps one ongoing call notification in step with the calls API. The constructor registers this
 * object as a calls listener, and each change of active call or call end rebuilds or removes the
 * notification. It is always posted under NotificationId.inCall, so each update replaces the
 * previous one rather than adding another. destroy removes the listener and the notification;
 * without it the listener stays attached.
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
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.coloring.Coloring

/** The ongoing notification while a call is active; it opens the call screen. */
class NotificationInCall(private val context: Context,
                         private val settings: Settings,
                         private val phoneController: PhoneController,
                         private val notificationManager: NotificationManagerCompat,
                         systemNotificationManager: NotificationManager) : CallsApiAdapter() {

    init {
        // Channels exist only from Android O; older releases ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NotificationChannelId.CALL_CHANNEL_ID,
                    context.getString(R.string.tNotificationChannelCallsTitle), NotificationManager.IMPORTANCE_LOW)
            // Low importance and a null sound keep reposts during a call silent.
            channel.setSound(null, channel.audioAttributes)
            systemNotificationManager.createNotificationChannel(channel)
        }
        phoneController.callsApi.addListener(this)
    }

    fun destroy() {
        phoneController.callsApi.removeListener(this)
        NotificationHelper.cancelNotifications(NotificationId.inCall, NotificationParams.ENotificationType.InCall, notificationManager)
    }

    override fun onActiveCallChanged(call: CallInfo) = update()

    override fun onCallEnded(call: CallInfo, lastCall: Boolean) = update()

    /**
     * Reads the active call afresh instead of using the callback's call. After one call ends,
     * another may still be active, and that one is shown. With none, or with notifications turned
     * off in settings, the notification is cancelled.
     */
    private fun update() {
        val call = phoneController.callsApi.getActiveCall()
        if (call == null || !settings.getBool(ESetting.NotificationsEnabled)) {
            NotificationHelper.cancelNotifications(NotificationId.inCall, NotificationParams.ENotificationType.InCall, notificationManager)
            return
        }
        val intent = Intent(context, ModuleClassFinder.instance.callActivityClass).setAction("com.lanvino.voip.action.ACTIVE_CALL")
        // An empty display name falls back to the remote user, so "" and "1001" show 1001. Request
        // code inCall with FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its intent on
        // each update.
        val notification = NotificationCompat.Builder(context, NotificationChannelId.CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_incall)
                .setContentTitle(context.getString(R.string.tActiveCall))
                .setContentText(call.remoteDisplayName.ifEmpty { call.remoteUser })
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setColor(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)))
                .setContentIntent(PendingIntent.getActivity(context, NotificationId.inCall, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build()
        NotificationHelper.postNotification(NotificationId.inCall, notification, notificationManager)
        // Paired with the same InCall type and id that both cancel calls pass.
        NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.InCall, NotificationId.inCall)
    }
}
