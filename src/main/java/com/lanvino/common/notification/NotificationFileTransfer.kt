/*
 * Holds the same debounced, main-thread subscription to store changes as the chat notifications,
 * but uses one fixed id and low importance. setupNotification counts unfinished transfers, then
 * either cancels the notification or posts one titled with the count. The delete intent carries
 * the count shown at that moment, and handleAction stores it as dismissedCount, which later
 * rebuilds compare against. destroy disposes the subscription and cancels.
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
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.BriaVoipServiceIntent
import com.lanvino.common.util.CrashInDebug

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/** One notification while file transfers are unfinished, counted anew at each change of the messages; swiping it away hides it until their number changes. */
class NotificationFileTransfer(private val context: Context,
                               private val notificationManager: NotificationManagerCompat,
                               systemNotificationManager: NotificationManager,
                               ownPresenceManager: OwnPresenceManager,
                               chatApi: IChatApi,
                               private val imData: IImData) {

    /**
     * The count shown when the user last swiped the notification away; 0 until that happens.
     */
    private var dismissedCount = 0
    private val changes: Disposable

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemNotificationManager.createNotificationChannel(NotificationChannel(NotificationChannelId.FILE_TRANSFER_CHANNEL_ID,
                    context.getString(R.string.tNotificationChannelFileTransferTitle), NotificationManager.IMPORTANCE_LOW))
        }
        changes = imData.observableOnDataChanged
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ setupNotification() }, { CrashInDebug.with(TAG, it) })
    }

    fun setupNotification() {
        // Null entries in the list are not counted.
        val count = imData.getUnfinishedFileTransfers().count { it != null }
        // Example: swiped away at 3 transfers, it stays hidden while the count is 3 and returns at
        // 2 or 4. A return to 3 later hides it again, since only a new dismissal changes
        // dismissedCount. At 0 it is always cancelled.
        if (count == 0 || count == dismissedCount) {
            // Cancels only while the active map records FileTransfer for this id, so a
            // notification of another type posted under the id is left alone.
            NotificationHelper.cancelNotifications(ID, ENotificationType.FileTransfer, notificationManager)
            return
        }
        // FLAG_UPDATE_CURRENT below replaces the extra on the existing PendingIntent, so a swipe
        // reports the latest count posted.
        val dismiss = Intent(context, ModuleClassFinder.instance.serviceClass).setAction(BriaVoipServiceIntent.NOTIFICATION_DISMISSED_FILE_TRANSFER)
                .putExtra(EXTRA_COUNT, count)
        val notification = NotificationCompat.Builder(context, NotificationChannelId.FILE_TRANSFER_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentTitle(context.getString(R.string.tFileTransfersInProgress, count))
                .setDeleteIntent(PendingIntent.getService(context, ID, dismiss, PendingIntent.FLAG_UPDATE_CURRENT))
                .build()
        NotificationHelper.postNotification(ID, notification, notificationManager)
        NotificationHelper.addToActiveMap(ENotificationType.FileTransfer, ID)
    }

    /**
     * Other actions are ignored. No rebuild follows: the swiped notification is already gone, and
     * the next store change applies the new dismissedCount.
     */
    fun handleAction(intent: Intent?) {
        if (intent?.action == BriaVoipServiceIntent.NOTIFICATION_DISMISSED_FILE_TRANSFER) {
            // A missing extra stores 0, which never hides anything, because a zero count is
            // cancelled first anyway.
            dismissedCount = intent.getIntExtra(EXTRA_COUNT, 0)
        }
    }

    fun destroy() {
        changes.dispose()
        NotificationHelper.cancelNotifications(ID, ENotificationType.FileTransfer, notificationManager)
    }

    private companion object {
        const val TAG = "NotificationFileTransfer"
        /**
         * Fixed id, also used as the delete PendingIntent's request code.
         */
        const val ID = 1104
        const val EXTRA_COUNT = "NOTIFICATION_FILE_TRANSFER_COUNT"
    }
}
