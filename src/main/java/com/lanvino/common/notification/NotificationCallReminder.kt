/*
 * Turns call reminders reported by CallReminders into posted notifications on the reminders
 * channel. The constructor registers an observer and, on Android O and later, creates that
 * high-importance channel; each onCallReminder then calls updateCallReminderNotification, which
 * builds a notification whose tap opens the main activity carrying the reminder's name and date.
 * destroy detaches the observer registered in the constructor.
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
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.Log

import kotlin.math.absoluteValue

class NotificationCallReminder(val mAppContext: Context,
                               private val settings: ISettingsReader<ESetting>,
                               val mNotificationManager: NotificationManagerCompat,
                               val notificationManager: NotificationManager,
                               private val callReminders: CallReminders
) {

    private val TAG= NotificationCallReminder::class.java.simpleName

    /**
     * Kept in a field so the same instance can be passed to detachObserver in destroy.
     */
    private val mCallLogAdapterObserver: CallReminders.IObserver = object : CallReminders.IObserver {
        override fun onCallReminder(name: String, date: String, content: String) {
            updateCallReminderNotification(name,date,content)
        }
    }

    init {

        callReminders.observable.attachWeakObserver(mCallLogAdapterObserver)
        // Channels exist only from API 26; creating one whose id already exists is allowed, so
        // building this class again does not fail here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mAppContext.getString(R.string.tNotificationChannelRemindersTitle)
            val channel = NotificationChannel(NotificationChannelId.REMINDERS_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun destroy() {
        callReminders.observable.detachObserver(mCallLogAdapterObserver)
    }

    fun updateCallReminderNotification(name: String, date: String, content: String) {
        // Derives the id from name and date, so the same reminder reuses its notification slot;
        // the Int product may wrap before absoluteValue is taken. Example: name "a" (hash 97) and
        // date "b" (hash 98) give 9506, and 9506 % 1023 = 299.
        val notificationId = (name.hashCode() * date.hashCode()).absoluteValue % 1023
        Log.d(TAG, "Call reminder notification update requested. Name = "+ name + ", date = "+ date + ", content = "+ content + ", id = "+notificationId)
        val title: String = mAppContext.getString(R.string.tCallReminder)
        val notificationType: NotificationParams.ENotificationType = NotificationParams.ENotificationType.CallReminder
        val builder = NotificationCompat.Builder(mAppContext, NotificationChannelId.REMINDERS_CHANNEL_ID)
        builder.setShowWhen(false)
        builder.setAutoCancel(true)
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.ic_snooze)
        val notifyIntent = Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
        notifyIntent.action = "com.lanvino.voip.action.DECLINE_REMINDER"
        notifyIntent.putExtra("KEY_CALL_REMINDER_NAME", name)
        notifyIntent.putExtra("KEY_CALL_REMINDER_DATE", date)
        // Starts the main activity in a new task when needed, or brings an existing instance
        // forward and clears activities above it instead of stacking another one.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NEW_TASK
        builder.setColor(Coloring.decodeColor(Settings.get(mAppContext).getStr(ESetting.ColorBrandTint)))
        builder.setColorized(true)
        // The notification id doubles as the request code, so each reminder gets its own
        // PendingIntent; FLAG_CANCEL_CURRENT replaces an older one with the same code, so the
        // extras stay current.
        val notifyPendingIntent = PendingIntent.getActivity(mAppContext, notificationId,
                notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(notifyPendingIntent)
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        NotificationHelper.postNotification(notificationId, builder.build(), mNotificationManager)
        NotificationHelper.addToActiveMap(notificationType, notificationId)
    }

}
