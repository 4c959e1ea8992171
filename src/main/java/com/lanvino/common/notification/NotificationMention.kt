/*
 * Watches the chat repository for changes and posts a notification for each unread message that
 * mentions the logged-in user. Construction subscribes at once: change signals are thinned to one
 * per half second, and on an io thread the unread messages of all chat rooms are loaded, filtered
 * by mention detection and handed to updateUnreadMentions. The scan runs only while persistent
 * chat rooms are supported and enabled and presence is on. createNotificationChannel sets up the
 * mentions channel on Android O and later, and destroy disposes the subscription.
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
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.chatroom.LoggedInUserMentionDetector
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.Log

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class NotificationMention(val mAppContext: Context,
                          private val settings: ISettingsReader<ESetting>,
                          val mNotificationManager: NotificationManagerCompat
) {

    /**
     * Holds the single live subscription so destroy can dispose it.
     */
    private val mCompositeDisposable = CompositeDisposable()
    var mImData: ImData = BriaGraph.imData
    private val TAG = NotificationMention::class.java.simpleName


    init {
        listenImDataObservables()
    }

    private fun listenImDataObservables() {
        // Drops any earlier subscription first, so calling this again leaves just one listener.
        mCompositeDisposable.clear()
        // sample emits only the latest change in each 500 ms window, so a burst of updates
        // triggers one scan; observeOn moves the blocking work below onto an io thread.
        val disposable: Disposable = mImData.chatRepo.dataChangedObservable
                .sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<Int> {
                    override fun accept(event: Int) {
                        // All three settings are read on each change, so turning any one off stops
                        // new mention notifications without resubscribing.
                        if (Settings.get(mAppContext).getBool(ESetting.FeaturePersistentChatRooms) &&
                                Settings.get(mAppContext).getBool(ESetting.PersistentChatRoomsEnabled) &&
                                Settings.get(mAppContext).getBool(ESetting.ImPresence)
                        ) {
                            val unreadMessagesObservable: Single<List<Message>> = mImData.chatRepo.unreadMessagesAllChatRooms
                            val unreadMentions = mutableListOf<Message>()
                            // blockingGet waits for the query on this io thread; messages whose
                            // chat room cannot be found are skipped.
                            for (unreadMessage in unreadMessagesObservable.blockingGet()) {
                                val chatRoom : ChatRoom? = mImData.chatRepo.getChatRoom(unreadMessage.chatId)
                                if(chatRoom != null && LoggedInUserMentionDetector.isLoggedInUserMentioned(unreadMessage, chatRoom))
                                    unreadMentions.add(unreadMessage)
                            }
                            updateUnreadMentions(unreadMentions)
                        }
                    }
                }, object : Consumer<Throwable> {
                    // Only logs; in RxJava an error ends the subscription, so later changes are no
                    // longer observed.
                    override fun accept(e: Throwable) {
                        Log.e(TAG, "Throwable " + e.message)
                    }
                })
        mCompositeDisposable.add(disposable)
    }

    private fun updateUnreadMentions(unreadMentions: List<Message>) {
        for (unreadMention in unreadMentions) {
            // Each mention gets an id derived from its message id, and the same id serves as the
            // PendingIntent request code below.
            val notificationId: Int = NotificationHelper.generateMentionNotificationId(unreadMention.id)
            val title: String = mAppContext.getString(R.string.tNotificationMention)
            val type: NotificationParams.ENotificationType = NotificationParams.ENotificationType.Mention
            val chatRoom = mImData.chatRepo.getChatRoom(unreadMention.chatId)
            val content: String = mAppContext.getString(R.string.tNotificationMentionContent) + chatRoom?.name
            val builder = NotificationCompat.Builder(mAppContext, NotificationChannelId.MENTION_CHANNEL_ID)
            builder.setShowWhen(false)
            builder.setContentTitle(title)
            builder.setContentText(content)
            builder.setSmallIcon(R.drawable.ic_stat_notify_im)
            builder.setAutoCancel(true)
            NotificationHelper.setLightsOn(builder, settings, mAppContext)
            val notifyIntent = Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
            notifyIntent.setAction("com.lanvino.voip.action.DECLINE_REMINDER")
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same request
            // code.
            val notifyPendingIntent: PendingIntent = PendingIntent.getActivity(mAppContext, notificationId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT)
            builder.setContentIntent(notifyPendingIntent)
            NotificationHelper.postNotification(notificationId, builder.build(), mNotificationManager)
            NotificationHelper.addToActiveMap(type, notificationId)
        }
    }

    /**
     * Must run on API 26 or later before mention notifications can appear, since a notification
     * posted to a channel that does not exist is not shown.
     */
    public fun createNotificationChannel() {
        val manager: NotificationManager = mAppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = mAppContext.getString(R.string.tNotificationChannelMentionsTitle)
            val importance: Int = android.app.NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(NotificationChannelId.MENTION_CHANNEL_ID, name, importance)
            channel.enableVibration(true)
            channel.enableLights(true)
            manager.createNotificationChannel(channel)
        }
    }

    fun destroy() {
        // After dispose, the composite also disposes anything added to it later, so this instance
        // cannot listen again.
        mCompositeDisposable.dispose()
    }
}
