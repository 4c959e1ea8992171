/*
 * A subclass fixes which chats it covers, plus the channel, id base and three action strings. The
 * constructor creates the channel on Android O and up. It also subscribes to store changes,
 * debounced by 300 ms and handled on the main thread. setupNotification rebuilds the whole set
 * each time: it groups unread incoming messages by conversation, posts one notification per
 * matching conversation and cancels ids no longer present. handleAction takes the intents that the
 * notifications' buttons and delete action send to the app service, then rebuilds. destroy ends
 * the subscription.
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
import android.support.v4.app.RemoteInput

import com.lanvino.common.R
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * One notification per conversation with unread incoming messages (group chats or not, by [groupChats]), kept in
 * step with the message store; Reply sends through the chat API, Mark as read and swiping away act on the store.
 */
abstract class ImNotification(protected val context: Context,
                              protected val notificationManager: NotificationManagerCompat,
                              systemNotificationManager: NotificationManager,
                              private val ownPresenceManager: OwnPresenceManager,
                              private val chatApi: IChatApi,
                              protected val imData: IImData,
                              private val groupChats: Boolean,
                              private val channelId: String,
                              channelTitle: Int,
                              private val type: ENotificationType,
                              private val idBase: Int,
                              private val replyAction: String,
                              private val markReadAction: String,
                              private val dismissedAction: String) {

    /**
     * Ids posted by the last rebuild; the next rebuild cancels any of them it does not post again.
     */
    private val posted = HashSet<Int>()
    /**
     * Ids of messages the user swiped away, which stay hidden while still unread; entries are only
     * ever added.
     */
    private val dismissed = HashSet<Long>()
    private val changes: Disposable

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemNotificationManager.createNotificationChannel(
                    NotificationChannel(channelId, context.getString(channelTitle), NotificationManager.IMPORTANCE_HIGH))
        }
        // The debounce collapses a burst of store changes into one rebuild, 300 ms after the last
        // change.
        changes = imData.observableOnDataChanged
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ setupNotification() }, { CrashInDebug.with(TAG, it) })
    }

    open fun setupNotification() {
        // Example: three unread incoming messages in conversation 5 and one in conversation 9 give
        // two groups. A group whose conversation is missing from the store is dropped, as is one
        // whose group-chat flag differs from groupChats.
        val unread = imData.unreadMessages.filter { it.isIncoming && it.id !in dismissed }
                .groupBy { it.conversationId }
                .mapNotNull { (id, messages) -> imData.getConversationById(id)?.let { it to messages } }
                .filter { it.first.isGroupChat == groupChats }
        // Example: posted {20005, 20009} and new ids {20005} cancel 20009.
        val ids = unread.map { (conversation, messages) -> post(conversation, messages) }.toSet()
        (posted - ids).forEach { notificationManager.cancel(it) }
        posted.clear()
        posted.addAll(ids)
    }

    open fun handleAction(intent: Intent?) {
        // A null intent returns at once; an intent without the extra goes on with id -1.
        val conversationId = intent?.getLongExtra(EXTRA_CONVERSATION_ID, -1) ?: return
        when (intent.action) {
            replyAction -> {
                // A reply without text, or for a conversation no longer stored, does nothing, not
                // even a rebuild.
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_REPLY)?.toString() ?: return
                val conversation = imData.getConversationById(conversationId) ?: return
                // A conversation type that ChatType does not recognize is sent as XMPP.
                chatApi.sendMessage(ParticipantsSet(conversation.participants), text,
                        ChatType.fromTypeId(conversation.type) ?: ChatType.XMPP, "")
                imData.markMessagesRead(conversationId)
            }
            markReadAction -> imData.markMessagesRead(conversationId)
            // Swiping records every current unread message of the conversation, so only messages
            // that arrive later bring the notification back.
            dismissedAction -> dismissed.addAll(imData.getUnreadMessagesForConversation(conversationId).mapNotNull { it.id })
            else -> return
        }
        // Rebuilds at once instead of waiting for the debounced store change.
        setupNotification()
    }

    /**
     * Disposing before cancelling keeps a queued rebuild from posting again afterwards.
     */
    open fun destroy() {
        changes.dispose()
        cancelAll()
    }

    /**
     * Cancels only the ids this instance posted; their entries stay in NotificationHelper's active
     * map.
     */
    protected fun cancelAll() {
        posted.forEach { notificationManager.cancel(it) }
        posted.clear()
    }

    private fun post(conversation: ImConversationData, messages: List<InstantMessageData>): Int {
        // Example: with idBase 20000, conversation 42 gets id 20042, which is also the request
        // code of every PendingIntent for it.
        val id = idBase + conversation.id.toInt()
        val open = Intent(context, ModuleClassFinder.instance.mainActivityClass).putExtra(EXTRA_CONVERSATION_ID, conversation.id)
        // Only the last message's text is shown, with the count set as the number. The title falls
        // back to remoteKey when displayName is empty. Under Do Not Disturb presence, updates to a
        // posted notification do not alert again.
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentTitle(conversation.displayName.ifEmpty { conversation.remoteKey })
                .setContentText(messages.last().message)
                .setNumber(messages.size)
                .setAutoCancel(true)
                .setOnlyAlertOnce(ownPresenceManager.presence.status == EPresenceStatus.DoNotDisturb)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(serviceIntent(dismissedAction, conversation, id))
                .addAction(NotificationCompat.Action.Builder(0, context.getString(R.string.tReply), serviceIntent(replyAction, conversation, id))
                        .addRemoteInput(RemoteInput.Builder(KEY_REPLY).setLabel(context.getString(R.string.tReply)).build()).build())
                .addAction(0, context.getString(R.string.tMarkAsRead), serviceIntent(markReadAction, conversation, id))
        NotificationHelper.postNotification(id, builder.build(), notificationManager)
        // Recording the id lets NotificationHelper cancel it later by type.
        NotificationHelper.addToActiveMap(type, id)
        return id
    }

    /**
     * The three service intents share one request code but differ in action, so each stays a
     * distinct PendingIntent.
     */
    private fun serviceIntent(action: String, conversation: ImConversationData, id: Int): PendingIntent =
            PendingIntent.getService(context, id, Intent(context, ModuleClassFinder.instance.serviceClass).setAction(action)
                    .putExtra(EXTRA_CONVERSATION_ID, conversation.id), PendingIntent.FLAG_UPDATE_CURRENT)

    companion object {
        private const val TAG = "ImNotification"
        // Carried by the open intent and by every service intent, and read back in handleAction.
        const val EXTRA_CONVERSATION_ID = "NOTIFICATION_CONVERSATION_ID"
        const val KEY_REPLY = "NOTIFICATION_REPLY_TEXT"
    }
}
