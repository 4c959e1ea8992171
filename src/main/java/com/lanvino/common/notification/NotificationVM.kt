/*
 * Keeps a status-bar voicemail notification in step with the new-message count from mwi.
 * Construction subscribes to the count stream, registers a settings observer and, on Android O and
 * later, replaces the old voicemail channel with a silent low-importance one. Each emitted count
 * posts a non-clearable notification, cancels it, or is ignored while the voicemail-notification
 * setting is off. The settings observer shows or cancels the notification when that setting flips.
 * destroy() disposes the subscription and detaches the observer.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.mwi.IMwi
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.EnumSet

import kotlin.NoWhenBranchMatchedException

class NotificationVM(private val mAppContext: Context,
    private val mSettings: ISettingsReader<ESetting>,
    private val mNotificationManager: NotificationManagerCompat,
    notificationManager: NotificationManager, private val mwi: IMwi) {
    /**
     * The count-stream subscription, held so destroy() can stop further updates.
     */
    private var mDisposable: Disposable
    /**
     * Kept as a field so the same instance can be detached in destroy().
     */
    private val mSettingsObserver: ISettingsObserver
    /**
     * Serves as both the notification id and the PendingIntent request code, so posting and
     * cancelling refer to the same entry.
     */
    private val notificationId: Int
        get() = NotificationId.voiceMail

    fun destroy() {
        mDisposable.dispose()
        Settings.get(mAppContext).detachObserver(mSettingsObserver)
    }

    /**
     * Reads the current total straight from mwi instead of waiting for the next emission, so
     * re-enabling the setting shows the notification at once.
     */
    private fun updateNewVoicemailNotification() {
        updateNewVoicemailNotification(mwi.getTotalCountOfNewMessages())
    }

    private fun updateNewVoicemailNotification(totalCount: IMwi.MessageCount) {
        Log.d(TAG, "VM status changed")
        // Returns without touching any posted notification, so an existing one is neither
        // refreshed nor cancelled here. Cancelling on disable is done by the settings observer.
        if (!mSettings.getBool(ESetting.NotificationsVoicemailEnabled)) {
            Log.d(TAG, "Voicemail notification suppressed due to disabled setting.")
            return
        }
        // Some and Exactly post a notification and None cancels it. The throwing branch is reached
        // only by a count type not handled here.
        if (totalCount == IMwi.MessageCount.Some || totalCount is IMwi.MessageCount.Exactly) {
            val infoText: String = when (totalCount) {
                // Cannot be reached inside this branch, but the when must cover every case to
                // yield a String.
                IMwi.MessageCount.None -> ""
                IMwi.MessageCount.Some -> mAppContext.getString(R.string.tUndefinedNumberOfVoiceMessage)
                is IMwi.MessageCount.Exactly -> {
                    // Exactly(3) formats the multiple-messages text with 3, and Exactly(1) uses
                    // the single-message text. Exactly(0) also takes the multiple-messages text,
                    // because only 1 is singled out.
                    if (totalCount.value != 1) {
                        String.format(mAppContext.getString(R.string.tMultipleVoiceMessages),
                                totalCount.value)
                    } else {
                        mAppContext.getString(R.string.tSingleVoiceMessage)
                    }
                }
            }
            val notifBuilder = NotificationCompat.Builder(mAppContext, NotificationChannelId.VOICE_MAIL_CHANNEL_ID)
            notifBuilder.setShowWhen(false)
            notifBuilder.setContentTitle(mAppContext.getString(R.string.tStatusBarNotification))
            notifBuilder.setContentText(infoText)
            val sintent = Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
            sintent.setAction("NOTIFICATION_VOIP_VOICE_MAIL")
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so a tap
            // always delivers the freshly built intent.
            val pIntent = PendingIntent.getActivity(mAppContext, notificationId, sintent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
            notifBuilder.setContentIntent(pIntent)
            notifBuilder.setSmallIcon(R.drawable.ic_stat_notify_vm)
            val notification = notifBuilder.build()
            // FLAG_NO_CLEAR stops the user from dismissing it with clear-all, so it goes away only
            // through cancel().
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            NotificationHelper.postNotification(notificationId, notification, mNotificationManager)
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.VoiceMail, notificationId)
        } else if (totalCount == IMwi.MessageCount.None) {
            mNotificationManager.cancel(notificationId)
        } else {
            throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        private const val TAG = "NotificationVM"
    }

    init {
        mDisposable = mwi.getTotalCountOfNewMessagesObservableWithInitialValue()
                .subscribe(Consumer { t -> updateNewVoicemailNotification(t) },
                        Consumer { t -> CrashInDebug.with(TAG, t) })
        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                // Registered for both notification settings, but it acts only when the voicemail
                // setting is in the changed set.
                if (changedSettings.contains(ESetting.NotificationsVoicemailEnabled)) {
                    val notificationEnabled = mSettings.getBool(ESetting.NotificationsVoicemailEnabled)
                    if (notificationEnabled) {
                        updateNewVoicemailNotification()
                    } else {
                        mNotificationManager.cancel(notificationId)
                    }
                }
            }
        }
        Settings.get(mAppContext)
            .attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled,
                        ESetting.NotificationsVoicemailEnabled))
        // Notification channels exist only from Android O, so earlier versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the old voicemail channel before its replacement is created.
            notificationManager.deleteNotificationChannel(NotificationChannelId.VOICE_MAIL_CHANNEL_ID_OLD)
            val voiceMailChannelName = mAppContext.getString(R.string.tNotificationChannelVoiceMailsTitle)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(NotificationChannelId.VOICE_MAIL_CHANNEL_ID, voiceMailChannelName,
                    importance)
            channel.enableVibration(false)
            // Together with vibration off, a null sound makes the channel silent.
            channel.setSound(null, channel.audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
    }
}
