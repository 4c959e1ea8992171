/*
 * Keeps locally stored IM and SMS messages in step with a remote sync server, in both directions.
 * Local changes come in through the IImRemoteStorage and SyncDelegate overrides, are turned into
 * RemoteSyncItem objects or SyncRequest values, and go out through syncController on the
 * RemoteSync connection found by account type and sync server. Server events come back on each
 * connection's observable, are moved onto RemoteSyncConnectionManager.remoteSyncExecutor, and are
 * handed to syncController, which was built with this object as its delegate; the on* overrides
 * then write the results into imData. clockDiff shifts timestamps in both directions, and
 * remoteSyncUtil holds the fetch-in-progress flag and the per-conversation timers that all fetch
 * methods share. onStackManagerInitialized has to run before a registration change starts any
 * connection, because that path dereferences remoteSyncApi.
 */
package com.lanvino.common.controller.remotesync.messaging

import android.app.Application
import android.text.TextUtils
import android.text.format.DateFormat
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.IImRemoteStorage
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.RsImData
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.getObfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchConversationsOffset
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncModule
import com.lanvino.common.controller.remotesync.RemoteSyncStorage
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.remotesync.SyncController
import com.lanvino.common.controller.remotesync.SyncDelegate
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnConnectionState
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnConversationUpdated
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnError
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnFetchConversationComplete
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnFetchRangeComplete
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnItemsUpdated
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnMessageCount
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnNotificationUpdate
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnSetAccounts
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnSyncItemsComplete
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnTimestampDelta
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnUpdateItemComplete
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnUpdateItemsComplete
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.NotificationUpdateEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Acts as the remote storage of imData and as an account observer at once, so building an instance
 * registers it in both places. destroyInstance is the matching teardown: it detaches the observers
 * and disposes every subscription and controller state created here.
 */
class RemoteSyncMessagesModule(
    private val application: Application,
    private val accountsCtrl: IAccounts,
    private val imData: RsImData):RemoteSyncModule(), SyncDelegate, IImRemoteStorage, IAccountsChangeObserver,
IAccountsStateObserver{
/**
 * Stays null until onStackManagerInitialized runs. The runnable queued by onChannelStateChanged
 * reads it with !!, so a registration change that arrives earlier fails inside that runnable.
 */
private var remoteSyncApi : SipRemoteSyncApi? = null
    /**
     * Per-instance helper whose state every request path shares: the isAlreadyStarted flag that
     * blocks overlapping conversation fetches, the timers keyed by remote key or address that
     * block overlapping range fetches, and the runnables that are cleared on disconnect.
     */
    private val remoteSyncUtil = RemoteSyncUtil()
    /**
     * Collects the event subscription and the syncController.init disposable of every connection
     * created by ensureRemoteSyncCreatedAndConnectedForData. It is disposed only in
     * destroyInstance, so connections removed through disposeForAccount keep their entries here
     * until then.
     */
    private val compositeDisposable: CompositeDisposable
    /**
     * Receives every outgoing SyncRequest and every incoming connection event. Because it is
     * constructed with this module, it can call back into the on* overrides below.
     */
    private val syncController: SyncController
    /**
     * Server-minus-client time offset reported by OnTimestampDelta. Outgoing items add it and
     * incoming items subtract it: with a local time of 1000 and clockDiff 250 the server sees
     * 1250, and an incoming 1250 is stored as 1000. It starts at 0, so timestamps pass through
     * unchanged until the first delta event arrives.
     */
    private var clockDiff: Long = 0

    companion object {
        /**
         * Minimum number of messages asked for per conversation after a conversation fetch. A
         * conversation that reports more unread messages than this is fetched with its unread
         * count instead.
         */
        const val REMOTE_SYNC_IM_COUNT = 50
    }

    /**
     * Computed from the runtime class on each access, so every log line of this module carries its
     * simple class name.
     */
    override val TAG: String
        get() = this.javaClass.simpleName

    /**
     * Only XMPP and SmsApi accounts that also have RemoteSyncEnabled set pass this check; every
     * other account type is rejected whatever its settings.
     */
    override fun Account.isCorrect(): Boolean =
        (type == EAccountType.Xmpp || type == EAccountType.SmsApi) &&
            getBool(EAccountSetting.RemoteSyncEnabled)

    /**
     * The feature check only logs here and does not stop the setup: observers are attached, this
     * module becomes imData's remote storage and the syncable account set is pushed, whether or
     * not the feature is on.
     */
    init {
        if(!RemoteSyncUtil.checkFeature() ) {
            Log.d( TAG, "feature disabled" )
        }
        accountsCtrl.attachChangeObserver(this)
        accountsCtrl.attachStateObserver(this)
        remoteSyncUtil.initialize()
        imData.setRemoteStorage(this)
        // Fills imData with the current syncable account keys before any event can arrive;
        // onChannelStateChanged refreshes the set afterwards.
        this.updateSyncableAccounts()
        Log.d( TAG, "setImData" )
        compositeDisposable = CompositeDisposable()
        // Built last, with this module as its delegate, so the controller sees a module whose
        // observers and storage link are already in place.
        syncController = SyncController(this)
    }

    /**
     * toSerialized lets onNext be called from several threads while subscribers still receive the
     * values one after another. The subject is exposed only through accountSetEvent, via hide(),
     * so outside code can observe it but cannot push into it.
     */
    private val setAccountsSubject : Subject<Any> = PublishSubject.create<Any>().toSerialized()
val accountSetEvent: Observable<Any> = setAccountsSubject.hide()

    /**
     * Takes the SDK's remote sync API from the stack's phone object. Every connection created
     * later by onChannelStateChanged uses this instance.
     */
    fun onStackManagerInitialized(manager: SipStackManager) {
        Log.d( TAG, "onStackManagerInitialized" )
       remoteSyncApi = SipRemoteSyncApi.get(manager.sipPhone)
    }

    /**
     * Teardown runs in a fixed order: all message-based connections are disconnected first, then
     * the controller state of each syncable account's connection is disposed, then the account
     * observers are detached, and finally every event subscription is disposed.
     */
    fun destroyInstance() {
        Log.d( TAG, "shutDown()" )
        RemoteSyncConnectionManager.disconnectAllMessageBased()

        // The returned list is mutable, which lets the enabled SmsApi accounts be appended so that
        // both account kinds are disposed in the same loop.
        val allSyncableAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
        val smsApiList = accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi && acc.isEnabled })
        allSyncableAccounts.addAll(smsApiList)

        for (account in allSyncableAccounts) {
            val type: EAccountType = account.type
            val server: String = account.getStr(EAccountSetting.RemoteSyncServer)
            // Connections are keyed by account type and sync server, so several accounts on the
            // same server share one RemoteSync. Such a shared connection is reached once for each
            // of its accounts in this loop.
            val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( RemoteSyncKey( type, server))
            if (remoteSync != null) {
                syncController.dispose(application, remoteSync.remoteSyncData)
            }
        }
        accountsCtrl.detachChangeObserver(this)
        accountsCtrl.detachStateObserver(this)
        compositeDisposable.dispose()
    }

    /**
     * Maps the numeric connection state to ERemoteSyncState and reports it through
     * notifyStateChanged. On the connected state it may also start the first page of the
     * conversation fetch, and on the disconnected state it drops the pending runnables held by
     * remoteSyncUtil.
     */
    private fun handleOnConnectionState(event: OnConnectionState) {
        // 0: disconnected, 1: connecting, 2: connected, 3: failed
        val currentState: ERemoteSyncState = when(event.connectionStateEvent.currentState) {
            0 -> {
                // Clears the runnables scheduled by remoteSyncUtil, so that work queued for the
                // lost connection does not fire after the disconnect.
                remoteSyncUtil.removeAllRunnables()
                ERemoteSyncState.Disconnected
            }
            1 -> ERemoteSyncState.Connecting
            2 -> {
                // The queue belongs to this SDK connection. A missing queue or a null offset list
                // means no initial fetch is started here.
                val remoteSyncQueue  = RemoteSyncConnectionManager.getRemoteSyncQueue(event.sipRemoteSync)
                if (remoteSyncQueue != null) {
                    val listOfFetchConversationsOffset: CopyOnWriteArrayList<FetchConversationsOffset>? = remoteSyncQueue.getListOfFetchConversationsOffset()
                    if (listOfFetchConversationsOffset != null && listOfFetchConversationsOffset.size == 0) {
                        // no conversation fetch is pending yet
                        val remoteSync = RemoteSyncConnectionManager.cachedConnections.firstOrNull { it.sipRemoteSync == event.sipRemoteSync }
                        val key = remoteSync?.remoteSyncData?.key
                        if (key != null) {
                            // Starts the conversation list at offset 0. fetchConversations itself
                            // returns without sending anything while another conversation fetch is
                            // still in progress.
                            fetchConversations(0, key)
                        }
                    }
                }
                ERemoteSyncState.Connected
            }
            3 -> ERemoteSyncState.Failed
            else ->ERemoteSyncState.Failed
        }

        // Runs for every state, after any initial fetch has already been queued for the connected
        // state.
        notifyStateChanged(currentState)
    }

    /**
     * Errors are dropped while the feature is off. They are also dropped when no active syncable
     * XMPP account exists, so a setup with only SmsApi accounts raises no error notification.
     */
    private fun handleOnError(event: OnError) {
        if (!RemoteSyncUtil.checkFeature()) {
            return
        }
        val accounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
        if (accounts.size > 0) {
            // Observers receive the error as a pair of the SDK error code and its message text.
            notifyErrorOccurred(Pair(event.onErrorEvent.errorCode, event.onErrorEvent.errorMessage))
        }
    }

    /**
     * Pushes a placeholder value, so subscribers of accountSetEvent learn only that the server
     * accepted an account set, not which accounts it holds.
     */
    private fun handleOnSetAccounts(event: OnSetAccounts) {
        setAccountsSubject.onNext(1)
    }

    /**
     * Confirms locally sent items. Each non-deleted item is matched to a stored message through
     * clientID, which convertImToSyncableMessage fills with the local externalId. The match then
     * gets the server ID and the batch revision, and syncMe is cleared so the message is not sent
     * again. Deleted items and unknown client IDs are skipped.
     */
    private fun handleOnSyncItemsComplete(event: OnSyncItemsComplete) {
        for (remoteSyncItem in event.syncItemsCompleteEvent.itemsList) {
            if (!remoteSyncItem.itemDeleted) {
                val updatedIm = imData.getMessageByExternalId(remoteSyncItem.clientID)
                if (updatedIm != null) {
                    updatedIm.setServerId(remoteSyncItem.serverID)
                    updatedIm.syncRev = event.syncItemsCompleteEvent.revision
                    Log.d( TAG, "Synced message text: " + getObfuscatedText(updatedIm) + " revision: "+ event.syncItemsCompleteEvent.revision)
                    updatedIm.setSyncMe(false)
                    imData.updateMessage(updatedIm)
                }
            }
        }
    }

    /**
     * Handles changes the server pushes, for example from another client. Only IM and SMS items
     * are applied, each one on its own, and notifySynced runs once after the whole batch, even
     * when no item was applied.
     */
    private fun handleOnNotificationUpdate(event: OnNotificationUpdate) {
        val notificationUpdateEvent = event.notificationUpdateEvent
        notificationUpdateEvent.itemsList.forEach {
            Log.d( TAG, "NotificationUpdate item uniqueId: " + it.uniqueID + ", time: " + it.clientTimestamp
                    + " isRead: " + it.itemRead + ", revision: notificationUpdateEvent.revision"
            )
            // 0: IM, 2: SMS
            if( it.itemType == 0 || it.itemType == 2) {
                // Only the message part of the unique ID is used as the external ID. For example,
                // a uniqueID of "m1:t1" becomes "m1", the same form that createUniqueID builds
                // from a message and its thread.
                handleNotificationUpdateOld(parseUid(it.uniqueID).first, it, notificationUpdateEvent)
            }
        }

        notifySynced()
    }

    /**
     * Applies one pushed item through the chat repository. A known message gets its fields
     * overwritten in memory, but the change is written only when the event's revision is newer
     * than the stored syncRev. An unknown message is converted and added, and its chat is added
     * first when it does not exist yet.
     */
    private fun handleNotificationUpdateNew(
        externalId: String,
        remoteSyncItem: RemoteSyncItem,
        notificationUpdateEvent: NotificationUpdateEvent
    ) {
        Log.d( TAG, "NotificationUpdate new handler")
        val existingMessage = imData.getChatRepo().getMessageByExternalId(externalId)
        if (existingMessage != null) {
            existingMessage.syncMe = false
            updateExistingMessage(existingMessage, remoteSyncItem)
            // The revision check keeps an older or repeated notification from overwriting newer
            // local data. With a stored syncRev of 7, an event of revision 9 is written, while an
            // event of revision 7 is ignored.
            if (notificationUpdateEvent.revision > existingMessage.syncRev) {
                existingMessage.syncRev = (notificationUpdateEvent.revision)
                Log.d( TAG, "ExistingIm - externalId: " + externalId
                        + ", text: " + getObfuscatedText(existingMessage)
                        + "read: " + remoteSyncItem.itemRead + ", deleted: " + remoteSyncItem.itemDeleted + " state: " + remoteSyncItem.state
                )
                if (remoteSyncItem.itemDeleted) {
                    imData.getChatRepo().deleteMessages(listOf(existingMessage))
                } else {
                    imData.getChatRepo().updateMessages(listOf(existingMessage))
                }
            }
        } else {
            val pair = convertSyncableMessageNew(remoteSyncItem)
            val newIm = pair.first
            val conversation = pair.second
            if (newIm != null) {
                newIm.syncRev = (notificationUpdateEvent.revision)
                newIm.syncMe = false
                Log.d( TAG, "New Im externalId: " + externalId + ", text: " + getObfuscatedText(newIm)
                            + "read:" + remoteSyncItem.itemRead + ", deleted: " + remoteSyncItem.itemDeleted + " state: " + remoteSyncItem.state)

                // A chatId of -1 means convertSyncableMessageNew found no chat for this item. The
                // chat built there is stored first, and the message is then attached by the chat's
                // remote address.
                if(newIm.chatId == -1L && conversation != null) {
                    imData.getChatRepo().addChat(conversation)
                    imData.getChatRepo().addMessage(newIm, conversation.remoteAddress)
                } else {
                    imData.getChatRepo().addMessage(newIm)
                }
            }
        }
    }

    /**
     * Same flow as handleNotificationUpdateNew, but through imData's conversation-based calls. A
     * known message is written only when the revision is newer, and it is removed or updated
     * according to the item's deleted flag. An unknown message is added, and its conversation is
     * created first when none exists.
     */
    private fun handleNotificationUpdateOld(
        externalId: String,
        remoteSyncItem: RemoteSyncItem,
        notificationUpdateEvent: NotificationUpdateEvent
    ) {
        Log.d( TAG, "NotificationUpdate old handler")
        val existingIm = imData.getMessageByExternalId(externalId)
        if (existingIm != null) {
            existingIm.setSyncMe(false)
            // Deleted flag, text, modification time, server ID and status are copied onto the
            // message before the revision check. That means they are already overwritten in memory
            // even when nothing gets saved.
            updateExistingMessage(existingIm, remoteSyncItem)
            Log.d( TAG, "Diff revision, update - existing: " + (notificationUpdateEvent.revision - existingIm.syncRev))
            if (notificationUpdateEvent.revision > existingIm.syncRev) {
                // The newer revision is stored, so a later notification carrying the same revision
                // is treated as already applied.
                existingIm.setSyncRev(notificationUpdateEvent.revision)
                Log.d( TAG, "Existing Im - externalId: " + externalId
                        + " text: " + getObfuscatedText(existingIm)
                        + " read: " + remoteSyncItem.itemRead + ", deleted: " + remoteSyncItem.itemDeleted + " state: " + remoteSyncItem.state
                )

                // A message without a database ID cannot be removed or updated. This return leaves
                // the whole method, not just the current branch.
                if( existingIm.id == null)
                return

                if (remoteSyncItem.itemDeleted) {
                    imData.removeMessage(existingIm)
                } else {
                    imData.updateMessage(existingIm)
                }
            }
        } else {
            val pair = convertSyncableMessageOld(remoteSyncItem)
            val newIm = pair.first
            val conversation = pair.second
            if (newIm != null) {
                newIm.syncRev = (notificationUpdateEvent.revision)
                newIm.syncMe = (false)
                Log.d( TAG, "New IM- externalId: " + externalId
                            + " text: " + getObfuscatedText(newIm)
                            + " read: " + remoteSyncItem.itemRead + " deleted: " + remoteSyncItem.itemDeleted + " state: " + remoteSyncItem.state)
                // A conversationId of -1 marks a conversation that convertSyncableMessageOld built
                // but did not store. It is stored first and the message is attached through its
                // remote key, so the message gets a valid conversation.
                if (newIm.conversationId == -1L && conversation != null ) {
                    imData.addConversation(conversation)
                    imData.addMessage(newIm, conversation.remoteKey)
                } else {
                    imData.addMessage(newIm)
                }
            }
        }
    }

    /**
     * Handles one page of the conversation list. Clearing the started flag first lets new
     * conversation fetches go out. For each conversation with a latest message, missing
     * conversations are created once, non-group conversations get a range fetch, and the latest
     * message is added or its read or deleted change is queued. A conversation the server reports
     * as fully read is marked read locally when all its local unread messages are already synced.
     */
    private fun handleOnFetchConversationCompleteOld(event: OnFetchConversationComplete) {
        val fetchConversationsCompleteEvent = event.fetchConversationsCompleteEvent
        Log.d( TAG, "onFetchConversationComplete, reqID: " + fetchConversationsCompleteEvent.requestID +
                    " size: " + fetchConversationsCompleteEvent.itemsCount)

        // Reset before any processing, so the flag is cleared even when the page is empty or every
        // item is skipped.
        remoteSyncUtil.setIsAlreadyStarted(false)
        val markAsReadList = ArrayList<InstantMessageData>()
        val markAsDeletedList = ArrayList<InstantMessageData>()
        val list = ArrayList<Int>()
        val listOfConversations = ArrayList<ImConversationData>()
        var totalNumberOfUnread = 0

        fetchConversationsCompleteEvent.itemsList.forEach {
            if(it.latestMessage!= null) {
                val pair = convertSyncableMessageOld(it.latestMessage)
                val newIm = pair.first
                val newConversation = pair.second
                if (newIm != null) {
                    // A null or -1 conversation ID both mean the conversation is not stored yet.
                    if (newIm.conversationId == null || newIm.conversationId == -1L) {
                        if (newConversation != null) {
                            // Two items are the same conversation when both remote key and type
                            // match.
                            val alreadyExists = listOfConversations.firstOrNull {
                                it.remoteKey == newConversation.remoteKey && it.type == newConversation.type
                            }
                            if (alreadyExists == null ) {
                                // avoids adding the same conversation twice from one fetch
                                listOfConversations.add(newConversation)
                                imData.addConversation(newConversation)
                            }
                        }
                    }

                    if( newConversation != null && !newConversation.isGroupChat) {
                        // The per-conversation unread counts are kept in list and summed into
                        // totalNumberOfUnread, which decides whether notifySynced is called at the
                        // end.
                        list.add(it.unreadMessages)
                        totalNumberOfUnread = totalNumberOfUnread + it.unreadMessages
                        // Asks for at least REMOTE_SYNC_IM_COUNT messages. A conversation with 120
                        // unread messages fetches 120, while one with 10 unread fetches 50.
                        if (it.unreadMessages > REMOTE_SYNC_IM_COUNT) {
                            fetchRangeRevision(newConversation, 0, it.unreadMessages)
                        } else {
                            fetchRangeRevision(newConversation, 0, REMOTE_SYNC_IM_COUNT)
                        }

                        newIm.setSyncMe(false)
                        // The lookup decides between adding the message and queueing a change for
                        // it. Only a change from unread to read, or from not deleted to deleted,
                        // is queued; because of the else-if order, a message that became both read
                        // and deleted lands only in the read list.
                        val existingIm = imData.getMessageByExternalId(newIm.externalId)
                        if (existingIm == null) {
                            // The conversation was added to imData just above, so the message is
                            // attached by remote key instead of by a conversation ID it does not
                            // have yet.
                            if (newIm.conversationId == -1L) {
                                imData.addMessage(newIm, newConversation.remoteKey)
                            } else {
                                imData.addMessage(newIm)
                            }
                        } else if (!existingIm.isRead && newIm.isRead) {
                            markAsReadList.add(newIm)
                        } else if (!existingIm.deleted && newIm.deleted) {
                            markAsDeletedList.add(newIm)
                        }

                        // The read check needs a stored conversation ID, so a conversation without
                        // one is skipped here.
                        if(newConversation.id !=null ) {
                            val messagesForConversation = imData.getUnreadMessagesForConversation(newConversation.id!!)
                            // The local read marking is considered only when the server reports 0
                            // unread messages while local unread messages still exist.
                            if (messagesForConversation.isNotEmpty() && it.unreadMessages == 0) {
                                // isAllAlreadySynced stays true only when every unread message is
                                // already synced. Any other case leaves this item through
                                // return@forEach, which moves on to the next conversation instead
                                // of leaving the handler.
                                var isAllAlreadySynced = true
                                for (im in messagesForConversation) {
                                    if (isAllAlreadySynced && im.isAlreadySynced) {
                                        continue
                                    }
                                    isAllAlreadySynced = false
                                }
                                if (!isAllAlreadySynced) {
                                    return@forEach
                                }
                                imData.markMessagesRead(newConversation)
                            }
                        }
                    }
                }
            } else {
                Log.w( TAG, "onFetchConversationComplete - fetched conversation has no latest msg info." )
            }
        }
        // Read and delete changes are applied in bulk after the loop, in a single call each,
        // rather than once per conversation.
        if (markAsReadList.isNotEmpty()) {
            imData.markMessagesRead(markAsReadList)
        }
        if (markAsDeletedList.isNotEmpty()) {
            imData.removeBulkMessages(markAsDeletedList)
        }

        Log.d(TAG, "onFetchConversationComplete - numberOfUnreadMessages: $totalNumberOfUnread")
        // notifySynced is called only when the server reported unread messages. A page where every
        // conversation is already read does not notify.
        if (totalNumberOfUnread > 0) {
            notifySynced()
        }

    }

    /**
     * Chat-repository variant of the conversation page handler. Unlike the old one, new messages
     * are collected and added in one call after the loop, SMS chats are excluded instead of group
     * chats, and addChat is awaited with blockingGet so the chat exists before later lookups in
     * the same loop.
     */
    private fun handleOnFetchConversationCompleteNew(event: OnFetchConversationComplete) {
        val fetchConversationsCompleteEvent = event.fetchConversationsCompleteEvent
        Log.d( TAG, "onFetchConversationComplete, reqID: " + fetchConversationsCompleteEvent.requestID +
                " size: " + fetchConversationsCompleteEvent.itemsCount)

        remoteSyncUtil.setIsAlreadyStarted(false)
        val addMessageList = ArrayList<Message>()
        val markAsReadList = ArrayList<Message>()
        val markAsDeletedList = ArrayList<Message>()
        val list = ArrayList<Int>()
        val listOfConversations = ArrayList<ChatData>()
        var totalNumberOfUnread = 0

        fetchConversationsCompleteEvent.itemsList.forEach {
            if(it.latestMessage!= null) {
                val pair = convertSyncableMessageNew(it.latestMessage)
                val newIm = pair.first
                val newConversation = pair.second
                if (newIm != null) {
                    // convertSyncableMessageNew sets chatId to -1 when no stored chat matched the
                    // item.
                    if (newIm.chatId == -1L) {
                        if (newConversation != null) {
                            val alreadyExists = listOfConversations.firstOrNull {
                                it.remoteAddress == newConversation.remoteAddress && it.type == newConversation.type
                            }
                            if (alreadyExists == null ) {
                                // avoids adding the same chat twice from one fetch
                                listOfConversations.add(newConversation)
                                imData.getChatRepo().addChat(newConversation).blockingGet()
                            }
                        }
                    }

                    if( newConversation != null && !newConversation.isSmsType) {
                        list.add(it.unreadMessages)
                        totalNumberOfUnread = totalNumberOfUnread + it.unreadMessages
                        if (it.unreadMessages > REMOTE_SYNC_IM_COUNT) {
                            fetchRangeRevision(newConversation, 0, it.unreadMessages)
                        } else {
                            fetchRangeRevision(newConversation, 0, REMOTE_SYNC_IM_COUNT)
                        }

                        newIm.syncMe = false
                        val existingIm = imData.getChatRepo().getMessageByExternalId(newIm.externalId)
                        if (existingIm == null) {
                            addMessageList.add(newIm)
                        } else if (existingIm.readState != MessageReadState.READ && newIm.readState == MessageReadState.READ) {
                            markAsReadList.add(newIm)
                        } else if (!existingIm.deleted && newIm.deleted) {
                            markAsDeletedList.add(newIm)
                        }

                        // A chat ID of 0 is the ID of a ChatData that convertSyncableMessageNew
                        // built but did not store, so such a chat skips the read check.
                        if(newConversation.id !=0L ) {
                            val messagesForConversation = imData.getChatRepo().getUnreadMessagesForChat(newConversation.id, newConversation.type).blockingGet()
                            if (messagesForConversation.isNotEmpty() && it.unreadMessages == 0) {
                                var isAllAlreadySynced = true
                                for (im in messagesForConversation) {
                                    if (isAllAlreadySynced && im.isAlreadySynced) {
                                        continue
                                    }
                                    isAllAlreadySynced = false
                                }
                                if (!isAllAlreadySynced) {
                                    return@forEach
                                }
                                imData.getChatRepo().markReadChat(newConversation.id, newConversation.type)
                            }
                        }
                    }
                }
            } else {
                Log.w( TAG, "onFetchConversationComplete - fetched conversation has no latest msg info." )
            }
        }
        // Every message that was not found locally in this page is added in one repository call.
        if (addMessageList.isNotEmpty()) {
            imData.getChatRepo().addMessages(addMessageList)
        }
        if (markAsReadList.isNotEmpty()) {
            imData.getChatRepo().markRead(markAsReadList)
        }
        if (markAsDeletedList.isNotEmpty()) {
            imData.getChatRepo().deleteMessages(markAsDeletedList)
        }

        Log.d(TAG, "onFetchConversationComplete - numberOfUnreadMessages: $totalNumberOfUnread")
        if (totalNumberOfUnread > 0) {
            notifySynced()
        }

    }

    /**
     * Applies a fetched message range to one conversation. Items are converted, duplicates inside
     * the response are dropped by external ID, and only messages whose conversation already exists
     * (ID above 0) are kept. The timer for that conversation is removed, which lets a new range
     * fetch for it go out. notifySynced runs in every case.
     */
    private fun handleOnFetchRangeCompleteOld(event: OnFetchRangeComplete) {
        val fetchRangeCompleteEvent  = event.fetchRangeCompleteEvent
        Log.d( TAG, "OnFetchRangeComplete new handler")
        var conversationIm: InstantMessageData? = null
        val idList = ArrayList<InstantMessageData>()
        val serverIdList = ArrayList<String?>()
        fetchRangeCompleteEvent.itemsList.forEach {
            if( it.itemType == 0 || it.itemType == 2) {
                val im = convertSyncableMessageOld(it).first
                // Remembers the last item that converted at all, even one filtered out below,
                // because its conversation ID selects the target conversation.
                conversationIm = im ?: conversationIm
                // serverIdList holds external IDs already seen in this response, so a repeated
                // item is handled only once.
                if ( im != null && !serverIdList.contains(im.externalId)) {
                    serverIdList.add(im.externalId)
                    if( im.conversationId!! > 0L ) {
                        im.syncMe = false
                        idList.add(im)
                    }
                }
            }
        }

        // The whole batch is written to the conversation of the last item that converted, so a response
        // is expected to hold one conversation.
        if (conversationIm != null) {
            val conversation = imData.getConversationById(conversationIm!!.conversationId!!)
            if (conversation != null) {
                 remoteSyncUtil.removeTimer(conversation.remoteKey)
                // Offset 0 is the newest page, so it replaces the conversation's stored messages
                // with the fetched list. Any later offset only appends the messages that are not
                // stored yet.
                if (fetchRangeCompleteEvent.requestOffset == 0) {
                    imData.replaceMessages(conversation, idList)
                } else {
                    val listToAdd = idList.filter { imElement -> imData.getMessageByExternalId(imElement.externalId) == null }
                    imData.addMessages(listToAdd)
                }
            }
        }
        notifySynced()
    }

    /**
     * Chat-repository variant of the range handler. It drops duplicates by external ID and keeps
     * only messages that are not stored and belong to a stored chat (chatId above 0), then calls
     * notifySynced.
     */
    private fun handleOnFetchRangeCompleteNew(event: OnFetchRangeComplete) {
        val fetchRangeCompleteEvent  = event.fetchRangeCompleteEvent
        Log.d( TAG, "OnFetchRangeComplete new handler")
        val idList = ArrayList<Message>()
        val serverIdList = ArrayList<String>()
        fetchRangeCompleteEvent.itemsList.forEach {
            if( it.itemType == 0 || it.itemType == 2) {
                val im = convertSyncableMessageNew(it).first
                if (im != null && !serverIdList.contains(im.externalId)) {
                    serverIdList.add(im.externalId)
                    if (imData.getChatRepo().getMessageByExternalId(im.externalId) == null  &&
                        im.chatId > 0L) {
                        im.syncMe = false
                        idList.add(im)
                    }
                }
            }
        }

        notifySynced()
    }

    /**
     * Handles the server's answer to one update request. The message is found by the delta's
     * client ID. A deleted delta removes it. Otherwise the server ID and the revision are stored,
     * and the pending update with this request ID is removed from RemoteSyncStorage for this
     * connection. An unknown client ID leaves everything untouched.
     */
    private fun handleOnUpdateItemCompleteOld(event: OnUpdateItemComplete) {
        val updateItemCompleteEvent = event.updateItemCompleteEvent
        Log.d( TAG, "OnUpdateItemComplete old handler")
        val delta = updateItemCompleteEvent.delta
        val im = imData.getMessageByExternalId(delta.clientID)
        if (im != null) {
            im.syncMe = false
            if (delta.itemDeleted) {
                imData.removeMessage(im)
            } else {
                im.serverId = (delta.serverID)
                im.syncRev = (updateItemCompleteEvent.revision)
                Log.d( TAG, "onUpdateItemComplete, text: " + getObfuscatedText(im)
                            + " revision: " + updateItemCompleteEvent.revision + ", read: " + im.isRead + ", delta read: " + delta.itemRead
                            + ", preexists" + delta.preexists
                )
                // When the server already had the item and the message is incoming, the server's
                // read flag wins: status becomes 11 if read and 10 if not.
                if (delta.preexists && im.isIncoming) {
                    im.status = if(delta.itemRead) 11 else 10
                }
                imData.updateMessage(im)
                val remoteSync = RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)
                // Drops the persisted copy of this update request now that the server has
                // answered, so it is not sent again.
                remoteSync?.let { RemoteSyncStorage.removeUpdateItem(application, remoteSync.remoteSyncData, event.updateItemCompleteEvent.requestID) }
            }
        }
    }

    /**
     * Chat-repository variant of handleOnUpdateItemCompleteOld, with the same steps done through
     * getChatRepo calls.
     */
    private fun handleOnUpdateItemCompleteNew(event: OnUpdateItemComplete) {
        val updateItemCompleteEvent = event.updateItemCompleteEvent
        Log.d( TAG, "OnUpdateItemComplete new handler")
        val delta = updateItemCompleteEvent.delta
        val existingMessage = imData.getChatRepo().getMessageByExternalId(delta.clientID)
        if (existingMessage != null) {
            existingMessage.syncMe = false
            if (delta.itemDeleted) {
                imData.getChatRepo().deleteMessages(listOf(existingMessage))
            } else {
                existingMessage.serverId = (delta.serverID)
                existingMessage.syncRev = (updateItemCompleteEvent.revision)
                Log.d( TAG, "onUpdateItemComplete, text: " + getObfuscatedText(existingMessage)
                        + " revision: " + updateItemCompleteEvent.revision + ", read: " + (existingMessage.readState == MessageReadState.READ) + ", delta read: " + delta.itemRead
                        + ", preexists" + delta.preexists)
                if (delta.preexists && existingMessage.isIncoming) {
                    existingMessage.status = (if(delta.itemRead) 11 else 10)
                }
                imData.getChatRepo().updateMessages(listOf(existingMessage))

                val remoteSync = RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)
                remoteSync?.let { RemoteSyncStorage.removeUpdateItem(application, remoteSync.remoteSyncData, event.updateItemCompleteEvent.requestID) }
            }
        }
    }

    /**
     * Only logs the request ID; individual results arrive through the single-item completion
     * event.
     */
    private fun handleOnUpdateItemsComplete(event: OnUpdateItemsComplete) {
        Log.d( TAG, "OnUpdateItemsComplete, reqID: " + event.updateItemsCompleteEvent.requestID)
    }

    /**
     * Applies a conversation-wide read or delete flag from the server. The persisted request with
     * this ID is dropped first, whatever follows. The conversation ID is split on ":", and the
     * second and third tokens are the account and the buddy. For example, "p:alice@host:bob@host"
     * gives account alice@host and buddy bob@host. Only XMPP conversations are looked up.
     */
    private fun handleOnConversationUpdatedOld(event: OnConversationUpdated) {
        val conversationUpdatedEvent = event.conversationUpdatedEvent
        Log.d( TAG, "OnConversationUpdated old handler")
        val remoteSync = RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)
        if (remoteSync != null) {
            RemoteSyncStorage.removeUpdateConversationData(application, remoteSync.remoteSyncData, event.conversationUpdatedEvent.requestID)
        }
        val conversationID: String = conversationUpdatedEvent.conversationID
        if (conversationID.contains(":")) {
            val tokens = conversationID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (tokens.size >= 3) {
                val account = tokens[1]
                val buddy = tokens[2]
                val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, account, buddy)
                val conversation = imData.getConversationByRemoteKeyAndType(remoteKey, ChatType.XMPP.typeId) ?: return
                // A positive requestID is treated as the echo of this client's own request, as the
                // log says, so nothing more is applied. The persisted request was already removed
                // above.
                if (conversationUpdatedEvent.requestID > 0L) {
                    Log.d( TAG, "onConversationUpdated, this client, ignore event")
                    return
                }
                val areItemsRead = conversationUpdatedEvent.setItemsRead
                val areItemsDeleted = conversationUpdatedEvent.setItemsDeleted
                Log.d( TAG, "onConversationUpdated - areItemsRead: " + areItemsRead + ", areItemsDeleted: " + areItemsDeleted
                        + ", conversation remote key: " + conversation.remoteKey)
                conversation.setSyncMe(false)
                // A read flag marks all messages read and resets the stored remote unread count to
                // 0. It is skipped when the same event deletes the conversation.
                if (areItemsRead && !areItemsDeleted) {
                    imData.setRemoteSyncUnreadMessagesCount(conversation.id!!, 0)
                    imData.markMessagesRead(conversation)
                }
                // The deleted flag is copied in both directions, so an event without it also
                // clears a previous deletion before updateConversation saves it.
                conversation.setDeleted(areItemsDeleted)
                if (areItemsDeleted) {
                    imData.removeMessages(conversation, false)
                } else {
                    imData.updateConversation(conversation)
                }
                notifySynced()
            }
        }
    }

    /**
     * Chat-repository variant of handleOnConversationUpdatedOld. The account is resolved from the
     * user@domain token as an XMPP account, and the chat is found by the buddy address and the
     * account identifier. A deleted flag deletes the whole chat instead of only its messages.
     */
    private fun handleOnConversationUpdatedNew(event: OnConversationUpdated) {
        val conversationUpdatedEvent = event.conversationUpdatedEvent
        Log.d( TAG, "OnConversationUpdated new handler")
        val remoteSync = RemoteSyncConnectionManager.getRemoteSync(event.sipRemoteSync)
        if (remoteSync != null) {
            RemoteSyncStorage.removeUpdateConversationData(application, remoteSync.remoteSyncData, event.conversationUpdatedEvent.requestID)
        }
        val conversationID: String = conversationUpdatedEvent.conversationID
        if (conversationID.contains(":")) {
            val tokens = conversationID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (tokens.size >= 3) {
                val userAtDomain = tokens[1]
                val buddy = tokens[2]
                val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(userAtDomain,
                    ImpsUtils.getAccountTypeFromConversationType(ChatType.XMPP.typeId)))
                val chat = imData.getChatRepo().getChatByRemoteAddressAndType(buddy, ChatType.XMPP, account.identifier).blockingGet() ?: return
                if (conversationUpdatedEvent.requestID > 0L) {
                    Log.d( TAG, "onConversationUpdated, this client, ignore event")
                    return
                }
                val areItemsRead = conversationUpdatedEvent.setItemsRead
                val areItemsDeleted = conversationUpdatedEvent.setItemsDeleted
                Log.d( TAG, "onConversationUpdated - areItemsRead: " + areItemsRead + ", areItemsDeleted: " + areItemsDeleted
                        + ", conversation remote key: " + chat.remoteAddress)
                chat.syncMe = false
                if (areItemsRead && !areItemsDeleted) {
                    imData.setRemoteSyncUnreadMessagesCount(chat.id, 0)
                    imData.getChatRepo().markReadChat(chat.id, chat.type)
                }
                chat.deleted = areItemsDeleted
                if (areItemsDeleted) {
                    imData.getChatRepo().deleteChat(chat)
                } else {
                    imData.getChatRepo().updateChat(chat)
                }
                notifySynced()
            }
        }
    }

    /**
     * Replaces the offset as a whole. Only items converted after this event use the new value;
     * messages already stored keep the timestamps they were given.
     */
    private fun handleOnTimestampDelta(event: OnTimestampDelta) {
        Log.d( TAG, "previous difference: " + clockDiff)
        clockDiff = event.timestampDeltaEvent.timestampDelta
        Log.d( TAG, "new difference: " + clockDiff)
    }

    // status 2: sent, 11: received and read, 10: received and not read
    private fun updateExistingMessage(existingIm: InstantMessageData, remoteSyncItem: RemoteSyncItem) {
        existingIm.deleted = remoteSyncItem.itemDeleted
        existingIm.message = remoteSyncItem.content
        // The modification time is taken from the server timestamp as it is, without subtracting
        // clockDiff.
        existingIm.modTime = remoteSyncItem.clientTimestamp
        existingIm.serverId = remoteSyncItem.serverID
        val userAtDomain = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
        val to = remoteSyncItem.to
        existingIm.status =
           if (to == userAtDomain || to == ImpsUtils.removeDomainFromAddress(userAtDomain)) {
               if (remoteSyncItem.itemRead) 11 else 10
            } else {
               2
            }
    }

    /**
     * Same update as the InstantMessageData overload, applied to the chat-repository Message
     * fields.
     */
    private fun updateExistingMessage(existingIm: Message, remoteSyncItem: RemoteSyncItem) {
        existingIm.deleted = remoteSyncItem.itemDeleted
        existingIm.text = remoteSyncItem.content
        existingIm.modificationTime = remoteSyncItem.clientTimestamp
        existingIm.serverId = remoteSyncItem.serverID
        val userAtDomain = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
        val to = remoteSyncItem.to
        existingIm.status = if (to == userAtDomain || to == ImpsUtils.removeDomainFromAddress(userAtDomain)) {
            if (remoteSyncItem.itemRead) {
                11
            } else {
                10
            }
        } else {
            2
        }
    }


    /**
     * Requests one page of up to 50 conversations starting at offset. Nothing is sent while a
     * conversation fetch is running, or when the feature is off or no connection exists for key.
     * The started flag is cleared again by the conversation completion handlers.
     */
    override fun fetchConversations(offset: Int, key: RemoteSyncKey) {
        Log.d( TAG, "fetching conversations, offset: " + offset)
        if (remoteSyncUtil.isAlreadyStarted) {
            return
        }
        val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( key)
        if (remoteSync != null && RemoteSyncUtil.checkFeature()) {
            // The timer is started before the request is queued, so the fetch is timed from this
            // point.
            remoteSyncUtil.setTimer()
            syncController.sendRequest(SyncRequest.FetchConversationsRequest(0, 0, 50, offset), remoteSync)
            Log.d( TAG, "fetchConversations" )
        }
    }

    /**
     * Fetches specific conversations. Their IDs are grouped by the RemoteSyncKey of the owning
     * account, and one FetchConversationsListRequest is sent per key. For example, two
     * conversations of one XMPP account and one SMS conversation produce two requests. An empty
     * list or a running fetch sends nothing.
     */
    override fun fetchConversations(listOfConversations: ArrayList<ImConversationData>) {
        if (remoteSyncUtil.isAlreadyStarted || listOfConversations.size == 0) {
            return
        }

        Log.d( TAG, "fetching list of conversations")
        val allAccounts = accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi })
        val syncableAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
        allAccounts.addAll(syncableAccounts)
        val map = HashMap<RemoteSyncKey, MutableList<String>>()
        for (conversation in listOfConversations) {
            // The owning account is found by user@domain and the account type that belongs to the
            // conversation type.
            val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId,
                ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
            val type = account.type
            val remoteSyncServer: String = account.getStr(EAccountSetting.RemoteSyncServer)
            val remoteSyncKey = RemoteSyncKey(type, remoteSyncServer)
            if (map.containsKey(remoteSyncKey)) {
                map[remoteSyncKey]?.add(createConversationID(conversation))
            } else {
                val list = ArrayList<String>()
                list.add(createConversationID(conversation))
                map.put(remoteSyncKey, list)
            }
        }
        for ((remoteSyncKey , values) in map) {

            // This check does not depend on the key, so when the feature is off or no SmsApi or
            // syncable XMPP account exists, every key is skipped.
            if (!RemoteSyncUtil.checkFeature() || allAccounts.size == 0) {
                continue
            }
            // The timer starts for each key even when no connection is found for that key.
            remoteSyncUtil.setTimer()
            val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)
            if (remoteSync != null) {
                syncController.sendRequest(SyncRequest.FetchConversationsListRequest(values), remoteSync)
            }
            Log.d( TAG, "fetchConversations for list")
        }
    }

    /**
     * Requests up to numberOfMessages messages of one conversation, starting at offset. Group
     * chats are skipped, and so is a conversation whose remote key still has a running timer; that
     * timer is set here and removed in handleOnFetchRangeCompleteOld, so each conversation has at
     * most one range fetch running at a time.
     */
    override fun fetchRangeRevision(conversation: ImConversationData, offset: Int, numberOfMessages: Int) {
        if (conversation.isGroupChat) {
            return
        }
        if (remoteSyncUtil.contains(conversation.remoteKey)) {
            return
        }
        val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId,
            ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
        if( account != null) {
            val type = account.type
            val remoteSyncServer: String = account.getStr(EAccountSetting.RemoteSyncServer)
            val remoteSyncKey = RemoteSyncKey(type, remoteSyncServer)
            if ( remoteSyncUtil.remoteSyncEnabled(conversation)) {
                val accountId = RemoteSyncUtil.createAccountSyncString(conversation.accountId,
                    ImpsUtils.getAccountTypeFromConversationType(conversation.type))
                val key = createConversationID(conversation)
                val itemTypes = ArrayList<Int>()
                // The item type filter asks for SMS items (2) for SMS conversations and IM items
                // (0) for all others.
                if (conversation.isSMSType) {
                    itemTypes.add(2)
                } else {
                    itemTypes.add(0)
                }

                // The timer is set even when no connection exists for the key, which blocks
                // further range fetches for this conversation until it is removed.
                remoteSyncUtil.setTimer(conversation.remoteKey)
                val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)
                if (remoteSync != null) {
                    syncController.sendRequest(SyncRequest.FetchRangeRevisionRequest(0, 0, itemTypes, key, accountId, false, numberOfMessages, offset, false), remoteSync)
                }
                Log.d( TAG, "fetchRangeRevision: id: " + conversation + "lowest: " +0 + " highest: " + 0 + " :offest " + offset)
            }
        }
    }

    /**
     * Chat-repository variant of fetchRangeRevision. Chat rooms are skipped, the running-fetch
     * check uses the remote address, and the conversation key is built by createChatID.
     */
    override fun fetchRangeRevision(conversation: ChatData, offset: Int, numberOfMessages: Int) {
        if (conversation.type ==  ChatType.CHAT_ROOM) {
            return
        }
        if (remoteSyncUtil.contains(conversation.remoteAddress)) {
            return
        }
        val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId,
            ImpsUtils.getAccountTypeFromConversationType(conversation.type.typeId)))
            val type = account.type
            val remoteSyncServer: String = account.getStr(EAccountSetting.RemoteSyncServer)
            val remoteSyncKey = RemoteSyncKey(type, remoteSyncServer)
            if ( remoteSyncUtil.remoteSyncEnabled(conversation)) {
                val accountId = RemoteSyncUtil.createAccountSyncString(conversation.accountId,
                    ImpsUtils.getAccountTypeFromConversationType(conversation.type.typeId))
                val key = createChatID(conversation, account)
                val itemTypes = ArrayList<Int>()
                if (conversation.isSmsType) {
                    itemTypes.add(2)
                } else {
                    itemTypes.add(0)
                }

                remoteSyncUtil.setTimer(conversation.remoteAddress)
                val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)
                if (remoteSync != null) {
                    syncController.sendRequest(SyncRequest.FetchRangeRevisionRequest(0, 0, itemTypes, key, accountId, false, numberOfMessages, offset, false), remoteSync)
                }
                Log.d( TAG, "fetchRangeRevision" )
            }
    }

    /**
     * Asks the server how many messages the account has. A connection for the account's key must
     * already exist. When it is not connected, the request is parked on the connection's queue and
     * nothing is sent now.
     */
    override fun getMessageCount(account: Account) {
        val remoteSyncKey = RemoteSyncKey(account.type,  account.getStr(EAccountSetting.RemoteSyncServer))
        val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)
        if (!RemoteSyncConnectionManager.isConnected(remoteSync!!)) {
            val remoteSyncQueue = RemoteSyncConnectionManager.getRemoteSyncQueue(remoteSync.sipRemoteSync)
            if (remoteSyncQueue != null) {
                remoteSyncQueue.addPendingGetMessagesCount(account)
            }
            return
        }
        val MESSAGE_TYPE = ArrayList<Int>()
        // The count covers SMS items (2) for SmsApi accounts and IM items (0) for all others.
        if (account.type == EAccountType.SmsApi) {
            MESSAGE_TYPE.add(2)
        } else {
            MESSAGE_TYPE.add(0)
        }
        syncController.sendRequest(SyncRequest.GetMessageCountRequest(RemoteSyncUtil.createAccountSyncString(account.data), MESSAGE_TYPE), remoteSync)
        Log.d( TAG, "getMessageCount" )
    }

    /**
     * Builds the set of entries imData uses to recognise syncable accounts: one "type|user@domain"
     * string, with the domain's port removed, for each account that has RemoteSyncEnabled set,
     * whether or not the account is enabled.
     */
    fun updateSyncableAccounts() {
        val syncableUserAtDomains = HashSet<String>()
        for (account in accountsCtrl.getAccounts()) {
            if (account.getBool(EAccountSetting.RemoteSyncEnabled)) {
                var domain = account.getStr(EAccountSetting.Domain)
                domain = ImpsUtils.removePortFromDomain(domain)

                syncableUserAtDomains.add("${account.type}|${account.getStr(EAccountSetting.UserName)}@$domain")
            }
        }
        imData.updateSyncableAccounts(syncableUserAtDomains)
    }


    /**
     * Reacts to registration changes of XMPP accounts only, and only once a state settles, not
     * while registering or unregistering. The work runs on the same executor that delivers
     * connection events. For each distinct key among the active syncable XMPP accounts, a
     * connection is created or reconnected; when none is active, the changed account's connection
     * is disposed. The syncable account set is refreshed afterwards.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        Log.d( TAG, "state: $state")
        if( !RemoteSyncUtil.checkFeature()) {
            Log.d( TAG, "Feature not supported.")
            return
        }
        if(account.type != EAccountType.Xmpp ) {
            return
        }

        if(state.state !=  ERegistrationState.Registering && state.state !=  ERegistrationState.Unregistering) {
            // The account list and the grouped data are built on the calling thread, before the
            // runnable is queued.
            val addedAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
            val addedRemoteSyncData = mapAccountsToRemoteSyncData(addedAccounts)

            RemoteSyncConnectionManager.remoteSyncExecutor.execute(object : Runnable {
                override fun run() {

                    for (data in addedRemoteSyncData) {
                        // remoteSyncApi must already be set by onStackManagerInitialized when this
                        // runs.
                        ensureRemoteSyncCreatedAndConnectedForData(remoteSyncApi!!, data)
                    }

                    if (addedAccounts.isEmpty()) {
                        // Only the connection of the account that changed state is disposed; other
                        // keys keep their connections.
                        disposeForAccount(account)
                    }
                    updateSyncableAccounts()
                }

            })
        }
    }

    private fun disposeForAccount(account: Account) {
        val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer) )
        this.disposeForAccount(remoteSyncKey)
    }

    fun disposeForAccount(account: AccountData) {
        val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer) )
        this.disposeForAccount(remoteSyncKey)
    }

    /**
     * Disposes the connection first and then its controller state. A key with no connection does
     * nothing.
     */
    fun disposeForAccount(remoteSyncKey: RemoteSyncKey) {
        val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey(remoteSyncKey)
        if (remoteSync != null) {
            RemoteSyncConnectionManager.dispose(remoteSync)
            syncController.dispose(application, remoteSync.remoteSyncData)
        }
    }

    /**
     * Returns the connection for the data's key, creating it when needed. A new connection first
     * gets its event subscription and the controller state, and is connected only after that, so
     * the subscription is in place before connect() can report a state. An existing connection is
     * just reconnected through the manager.
     */
    fun ensureRemoteSyncCreatedAndConnectedForData(sipRemoteSyncApi: SipRemoteSyncApi, remoteSyncData: RemoteSyncData): RemoteSync {

        var remoteSync: RemoteSync? = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncData.key)
        return if ( remoteSync == null) {
            remoteSync = RemoteSyncConnectionManager.createRemoteSync(sipRemoteSyncApi, remoteSyncData)
            listenRemoteSyncEvents(remoteSync)
            // The controller's disposable joins compositeDisposable, so destroyInstance releases
            // it together with the event subscriptions.
            compositeDisposable += syncController.init(application, remoteSync.remoteSyncData)
            remoteSync.connect()
            remoteSync
        } else {
            RemoteSyncConnectionManager.connect(remoteSync)
            remoteSync
        }
    }

    /**
     * Every event is moved onto the shared executor and handed to syncController together with its
     * connection. An error is only logged, and under Rx rules it ends this subscription, so later
     * events of that connection are no longer received.
     */
    private fun listenRemoteSyncEvents(rs: RemoteSync) {
        Log.d( TAG, "Listener of remote sync events attached.")

        compositeDisposable += rs.observable
            .observeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe(Consumer { event -> syncController.handleEvent(event, rs) }, Consumer { e -> Log.e( TAG, "Error occurred while listening to remote sync events. Error: $e") })
    }

    /**
     * Groups accounts by RemoteSyncKey into one RemoteSyncData per key. The type and password come
     * from the first account seen for that key, while every account adds its own sync string. For
     * example, two XMPP accounts on the same server produce one entry with two account strings.
     */
    private fun mapAccountsToRemoteSyncData(addedAccounts: List<Account>): List<RemoteSyncData> {
        val addedRemoteSyncData  = ArrayList<RemoteSyncData>()
        for (account in addedAccounts) {
            val type = account.type
            val server = account.getStr(EAccountSetting.RemoteSyncServer)
            val remoteSyncKey = RemoteSyncKey(type, server)
            var remoteSyncData = addedRemoteSyncData.firstOrNull { remoteSyncDataElement -> remoteSyncDataElement.key == remoteSyncKey }
            if (remoteSyncData == null) {
                remoteSyncData = RemoteSyncData(remoteSyncKey)
                remoteSyncData.accountType = account.type
                remoteSyncData.password = account.getStr(EAccountSetting.RemoteSyncPassword)

                addedRemoteSyncData.add(remoteSyncData)
            }

            remoteSyncData.accountSyncString.add( RemoteSyncUtil.createAccountSyncString(account.data))
        }
        return addedRemoteSyncData
    }

    // state 1: incoming, 0: outgoing; item type 2: SMS, 0: IM; source 1: local, 0: remote
    private fun convertImToSyncableMessage(message: InstantMessageData, account: Account, conversation: ImConversationData): RemoteSyncItem {
        val remoteSyncItem = RemoteSyncItem()
        val accountId = RemoteSyncUtil.createAccountSyncString(account.data)
        val id = if (account.type == EAccountType.SmsApi) {
            message.getExternalId()
        } else {
            createUniqueID(message.getExternalId(), message.getXmppThreadId())
        }

        remoteSyncItem.uniqueID = id
        remoteSyncItem.conversationID = createConversationID(conversation)
        remoteSyncItem.account = accountId
        var to = getUserAtDomain(account)
        var from = message.remoteAddress
        if (account.type == EAccountType.SmsApi) {
            if (to.contains("@")) {
                val i = to.indexOf("@")
                to = to.substring(0, i)
            }
            if (from != null) {
                if (from.contains("@")) {
                    val i: Int = from.indexOf("@")
                    from = from.substring(0, i)
                }
            }
        }

        when{
        message.isIncoming -> {
            remoteSyncItem.state = 1

        }
        message.isOutgoing -> {
            remoteSyncItem.state = 0
            // Outgoing example: account alice@host sending to bob@host gives to bob@host, from
            // alice@host, state 0 and source 1.
            val tempTo = to
            to = from
            from = tempTo
        }else ->  {
            from = ""
            to = ""
        }
    }

        remoteSyncItem.to = to
        remoteSyncItem.from = from
        remoteSyncItem.content = message.getMessage()
        remoteSyncItem.contentType = "text/utf8"
        remoteSyncItem.clientID = message.getExternalId()
        val timestamp = message.getTime()
        // The timestamp is moved onto the server's clock: a local time of 1000 with a clockDiff of
        // 250 is sent as 1250.
        remoteSyncItem.clientTimestamp = clockDiff + timestamp
        Log.d( TAG, "timestamp, client: " + timestamp + ", clockDiff: " + clockDiff + ", sum: " + timestamp + clockDiff)
        val currentTime = Calendar.getInstance(Locale.ENGLISH)
        currentTime.timeInMillis = timestamp
        // The formatted time is used only in the log line below and uses a 12-hour clock.
        val formattedTime = DateFormat.format("dd-MM-yyyy hh:mm:ss", currentTime).toString()
        Log.d( TAG, "timestamp, client: " + formattedTime + ", clockDiff: " + clockDiff)
        remoteSyncItem.itemDeleted = message.deleted
        remoteSyncItem.itemRead = message.isRead
        if (account.type == EAccountType.SmsApi) {
            remoteSyncItem.itemType = 2
        } else {
            remoteSyncItem.itemType = 0
        }
        // A server ID of 0 is not sent, so an item that has no server ID yet goes without one.
        if (message.getServerId() == null || message.getServerId() != 0L)
            remoteSyncItem.serverID = message.getServerId()

        if (message.isOutgoing) {
            remoteSyncItem.source = 1
        } else {
            remoteSyncItem.source = 0
        }
        return remoteSyncItem
    }

    /**
     * Chat-repository variant of the conversion above. It takes the thread ID from
     * xmppThreadIdValid and builds the conversation ID with createChatID, and the read flag comes
     * from readState.
     */
    private fun convertImToSyncableMessage(message: Message, account: Account, conversation: ChatData): RemoteSyncItem {
        val remoteSyncItem = RemoteSyncItem()
        val accountId = RemoteSyncUtil.createAccountSyncString(account.data)

        remoteSyncItem.uniqueID = if (account.type == EAccountType.SmsApi) {
            message.externalId
        } else {
            createUniqueID(message.externalId, message.xmppThreadIdValid)
        }
        remoteSyncItem.conversationID = createChatID(conversation, account)
        remoteSyncItem.account = accountId
        var to = getUserAtDomain(account)
        var from = message.remoteAddress
        if (account.type == EAccountType.SmsApi) {
            if (to.contains("@")) {
                val i = to.indexOf("@")
                to = to.substring(0, i)
            }
            if (from.contains("@")) {
                val i: Int = from.indexOf("@")
                from = from.substring(0, i)
            }
        }

        when{
        message.isIncoming -> {
            remoteSyncItem.state = 1

        }
        message.isOutgoing -> {
            remoteSyncItem.state = 0
            val tempTo = to
            to = from
            from = tempTo
        }else ->  {
        from = ""
        to = ""
    }
    }

        remoteSyncItem.to = to
        remoteSyncItem.from = from
        remoteSyncItem.content = (message.text)
        remoteSyncItem.contentType =("text/utf8")
        remoteSyncItem.clientID = (message.externalId)
        val timestamp = (message.creationTime)
        remoteSyncItem.clientTimestamp = (clockDiff + timestamp)
        Log.d( TAG, "timestamp, client: " + timestamp + ", clockDiff: " + clockDiff + ", sum: " + timestamp + clockDiff)
        val currentTime = Calendar.getInstance(Locale.ENGLISH)
        currentTime.timeInMillis = timestamp
        val formattedTime = DateFormat.format("dd-MM-yyyy hh:mm:ss", currentTime).toString()
        Log.d( TAG, "timestamp, client: " + formattedTime + ", clockDiff: " + clockDiff)
        remoteSyncItem.itemDeleted = message.deleted
        remoteSyncItem.itemRead = message.readState == MessageReadState.READ
        if (account.type == EAccountType.SmsApi) {
            remoteSyncItem.itemType = 2
        } else {
            remoteSyncItem.itemType = 0
        }
        // Here only a server ID of 0 is held back; every other value is sent.
        if (message.serverId != 0L)
            remoteSyncItem.serverID = message.serverId

        if (message.isOutgoing) {
            remoteSyncItem.source = 1
        } else {
            remoteSyncItem.source = 0
        }
        return remoteSyncItem
    }

     /**
      * Splits a unique ID into message ID and thread ID. A null uid gives two empty strings, and
      * an ID without ":" gives the whole ID with an empty thread. With an even count of four or
      * more tokens, each half is joined back with ":", so "a:b:c:d" gives ("a:b", "c:d").
      * Otherwise the split is at the last colon, so "a:b:c" gives ("a:b", "c") and "m:t" gives
      * ("m", "t").
      */
     private fun parseUid(uid: String?): Pair<String,String> {
        var mid = StringBuilder()
        var tid = StringBuilder()
        if( uid == null) {
            Log.e( TAG, "parseUid error, uid is null")
            return Pair( mid.toString(),tid.toString())
        } else if (uid.contains(":") ) {
            // Trailing empty tokens are dropped, so "m:" has a single token and goes to the
            // last-colon branch, giving ("m", "").
            val tokens = uid.split(":".toRegex()).dropLastWhile{it.isEmpty()}.toTypedArray()

            if( tokens.size >= 4 && tokens.size%2 == 0) {
                for( i in 0 until  tokens.size/2) {
                    mid.append(tokens[i])
                    mid.append(":")
                }

                // Cuts off the ":" appended after the last token of the half.
                mid = StringBuilder(mid.substring(0, mid.length - 1))

                for( i in tokens.size/2 until tokens.size) {
                    tid.append(tokens[i])
                    tid.append(":")
                }
                tid = StringBuilder(tid.substring(0, tid.length - 1))
            } else {
                val indexOfColon: Int = uid.lastIndexOf(":")
                mid = StringBuilder(uid.substring(0, indexOfColon))
                tid = StringBuilder(uid.substring(indexOfColon + 1))
            }

            if (tokens.size > 2) {
                Log.d( TAG, "parseUid - uid = $uid has more than 2 ':' chars. Parse results mId = $mid tId = $tid" )
            }

        } else {
            mid = StringBuilder(uid)
        }
        return  Pair( mid.toString(),tid.toString())
    }
    
    
   /**
    * Inverse of parseUid. An empty stanza ID gives "" whatever the thread, and a null thread gives
    * "id:". For example, "x:y" with thread "t:u" becomes "x:y:t:u", which parseUid splits back
    * into the same two halves.
    */
   private fun createUniqueID(stanzaID: String, threadID: String?): String {
        return if (TextUtils.isEmpty(stanzaID)) {
            ""
        } else "$stanzaID:${threadID ?: ""}"

    }

    /**
     * Builds the server's conversation key as the account sync string, ":", and the conversation
     * part. Group chats use the remote key, other conversations use the IM address taken from the
     * participants, and SMS-API conversations keep only the part before the last "@".
     */
    private fun createConversationID(conversation: ImConversationData): String {
        val accountId = RemoteSyncUtil.createAccountSyncString(conversation.accountId,
            ImpsUtils.getAccountTypeFromConversationType(conversation.type))
        var conversationId =
            if (conversation.isGroupChat) {
                conversation.remoteKey
            } else {
                BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.participants)
            }
        if (conversation.isSMSApiType) {
            if (conversationId != null) {
                if (conversationId.contains("@")) {
                    val i = conversationId.lastIndexOf("@")
                    conversationId = conversationId.substring(0, i)
                }
            }
        }
        return "$accountId:$conversationId"
    }

    /**
     * Chat-repository version of the conversation key. The account string comes from the account's
     * user@domain and type, and the remote address is used as it is, except that SMS chats keep
     * only the part before the last "@".
     */
    private fun createChatID(conversation: ChatData, account: Account): String {
        val accountId = RemoteSyncUtil.createAccountSyncString(getUserAtDomain(account), account.type)
        var chatId = conversation.remoteAddress
        if (conversation.isSmsType && chatId != null) {
            if (chatId.contains("@")) {
                val i = chatId.lastIndexOf("@")
                chatId = chatId.substring(0, i)
            }
        }
        return "$accountId:$chatId"
    }
    

    /**
     * Converts an incoming item into a Message and its chat. An empty account string rejects the
     * item with two nulls. If "to" is not this account, with or without domain, the message is
     * sent (status 2) and the addresses swap roles; otherwise it is incoming, with 11 for read and
     * 10 for unread. A stored chat gives its ID; otherwise chatId becomes -1 and a new unsaved
     * ChatData with ID 0 is returned.
     */
    private fun convertSyncableMessageNew(remoteSyncItem: RemoteSyncItem): Pair<Message?, ChatData?> {
        val to: String = remoteSyncItem.to
        val from: String = remoteSyncItem.from
        val parsedUid = parseUid(remoteSyncItem.uniqueID)
        val externalId: String = parsedUid.first
        val threadId: String = parsedUid.second

        val accountSyncString = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
        if (TextUtils.isEmpty(accountSyncString)) {
            return Pair(null, null)
        }
        var status: Int
        // Example: with own account alice@host, an item from bob@host to alice@host that is read
        // gives remote bob@host and status 11. An item from alice@host to bob@host gives remote
        // bob@host, account alice@host and status 2.
        var remoteAddress: String = from
        var account: String = to
        if (to != accountSyncString && to != ImpsUtils.removeDomainFromAddress(accountSyncString))  {
            account = from
            remoteAddress = to
            status = 2
        } else if (remoteSyncItem.itemRead) {
            status = 11
        } else {
            status = 10
        }

        if (account.isEmpty()) {
            account = accountSyncString
        }
        // When both addresses are empty, the remote address comes from the conversation ID
        // instead. State 0 takes the buddy field and status 2; any other state takes the account
        // field and status 11.
        if (from.isEmpty() && to.isEmpty()) {
            val conversation: String = remoteSyncItem.conversationID
            val split = parseRemoteSyncConversationId(conversation)
            if (remoteSyncItem.state == 0) {
                remoteAddress = split.second
                status = 2
            } else {
                remoteAddress = split.first
                status = 11
            }
        }

        // Both creation and modification time are moved back onto the local clock by subtracting
        // clockDiff.
        val im = Message(text = remoteSyncItem.content, status = status, modificationTime = remoteSyncItem.clientTimestamp - clockDiff,
            creationTime = remoteSyncItem.clientTimestamp - clockDiff, deleted = remoteSyncItem.itemDeleted, externalId = externalId,
            remoteAddress = remoteAddress, serverId = remoteSyncItem.serverID, xmppThreadId = threadId)

        var chatType: ChatType = ChatType.XMPP
        var accountTypeFromConversationType = EAccountType.Xmpp
        // SMS items switch to the SMS-API chat and account types, and a fixed domain is appended
        // to both addresses before the buddy key is built.
        if (remoteSyncItem.itemType == 2) {
            chatType = ChatType.SMS_API
            accountTypeFromConversationType = EAccountType.SmsApi
            account += "@" + "carrier-gateway.example"
            remoteAddress += "@" + "carrier-gateway.example"
        }

        val accountData: Account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(accountSyncString, accountTypeFromConversationType))
        val remoteKey = BuddyKeyUtils.getNewBuddyKey(accountTypeFromConversationType, account, remoteAddress)
        // The chat is looked up with the buddy key, the chat type and the identifier of the
        // account resolved from the account string.
        var chatData: ChatData? = imData.getChatRepo().getChatByRemoteAddressAndType(remoteKey, chatType, accountData.identifier).blockingGet()

        val participants = hashSetOf(Jid.fromString(remoteAddress))

        if (chatData != null) {
            im.chatId = chatData.id
        } else {
            im.chatId = -1
            chatData = ChatData(0L, chatType, participants, accountData.identifier, im.modificationTime, "")
        }
        return Pair(im, chatData)
    }

    /**
     * Old-storage counterpart of convertSyncableMessageNew, with the same direction, status and
     * timestamp rules. It returns an InstantMessageData and an ImConversationData; a missing
     * conversation gives conversationId -1 and a new unsaved conversation whose remote key and
     * participants are both the buddy key.
     */
    private fun convertSyncableMessageOld(remoteSyncItem: RemoteSyncItem): Pair<InstantMessageData?,ImConversationData?> {
        val to: String = remoteSyncItem.getTo()
        val from: String = remoteSyncItem.getFrom()
        val parsedUid = parseUid(remoteSyncItem.uniqueID)
        val externalId: String = parsedUid.first
        val threadId: String = parsedUid.second
        val accountSyncString = RemoteSyncUtil.parseAccountSyncString(remoteSyncItem.account, remoteSyncItem.itemType)
        if (TextUtils.isEmpty(accountSyncString)) {
            return Pair(null, null)
        }
        // The direction rules match convertSyncableMessageNew: a "to" that is not this account
        // means sent (2) with the addresses swapped, otherwise 11 or 10 by read flag.
        var status: Int
        var remoteAddress: String = from
        var account: String = to
        if (to != accountSyncString && to != ImpsUtils.removeDomainFromAddress(accountSyncString))  {
            account = from
            remoteAddress = to
            status = 2
        } else if (remoteSyncItem.itemRead) {
            status = 11
        } else {
            status = 10
        }

        if (account.isEmpty()) {
            account = accountSyncString
        }
        // Same fallback as in convertSyncableMessageNew: state 0 takes the buddy field of the
        // conversation ID with status 2, any other state takes the account field with status 11.
        if (from.isEmpty() && to.isEmpty()) {
            val conversation: String = remoteSyncItem.getConversationID()
            val split = parseRemoteSyncConversationId(conversation)
            if (remoteSyncItem.getState() == 0) {
                remoteAddress = split.second
                status = 2
            } else {
                remoteAddress = split.first
                status = 11
            }
        }
        val im = InstantMessageData.InstantMessageDataBuilder()
            .setMessage(remoteSyncItem.content)
            .setStatus(status)
            .setTime(remoteSyncItem.clientTimestamp - clockDiff)
            .setModTime(remoteSyncItem.clientTimestamp - clockDiff)
            .setDeleted(remoteSyncItem.itemDeleted)
            .setExternalId(externalId)
            .setRemoteAddress(remoteAddress)
            .setServerId(remoteSyncItem.serverID)
            .setXmppThreadId(threadId)
            .createInstantMessageData()

        var chatType = ChatType.XMPP
        var accountTypeFromConversationType = EAccountType.Xmpp
        // SMS items switch to SMS-API types and get the same fixed domain on both addresses.
        if (remoteSyncItem.itemType == 2) {
            chatType = ChatType.SMS_API
            accountTypeFromConversationType = EAccountType.SmsApi
            account += "@" +  "carrier-gateway.example"
            remoteAddress += "@" + "carrier-gateway.example"
        }



        val remoteKey = BuddyKeyUtils.getNewBuddyKey(accountTypeFromConversationType, account, remoteAddress)
            // The conversation is found by buddy key and chat type ID, the same pair under which
            // handleOnConversationUpdatedOld looks conversations up.
            var conversation = imData.getConversationByRemoteKeyAndType(remoteKey, chatType.typeId )
            if (conversation != null) {
                im.conversationId = conversation.id
            } else {
                im.conversationId = -1L
                conversation = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(account)
                    .setRemoteKey(remoteKey)
                    .setContactId(-1)
                    .setDeleted(false)
                    .setModTime(im.modTime)
                    .setType(chatType.typeId)
                    .setDisplayName("")
                    .setParticipants(remoteKey)
                    .createImConversationData()
            }
            return Pair(im, conversation)

    }

    // [0] account type, [1] account, [2] buddy
    private fun parseRemoteSyncConversationId(remoteSyncConversationId: String): Pair<String, String> {
        val split = remoteSyncConversationId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (split.size >= 3) {
            return Pair(split[1], split[2])
        }
        return Pair("", "")
    }

    /**
     * Sends one new local message to the server as a SyncItemRequest, which
     * handleOnSyncItemsComplete later confirms. Group chats, accounts without a connection and
     * accounts with remote sync disabled send nothing.
     */
    override fun syncNewMessage(conversation: ImConversationData, im: InstantMessageData) {
        if (conversation.isGroupChat) {
            return
        }
        val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId,
            ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
        val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))

        val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)

        remoteSync?.let {
            // The log reads conversationId with !!, so the message must already carry a
            // conversation ID.
            Log.d( TAG, "syncNewMessage for conversation: " + im.conversationId!!)
            if ( RemoteSyncUtil.remoteSyncEnabled(account)) {
                Log.d( TAG, "syncNewMessage id: " + im.externalId + " read: " + im.isRead)

                syncItem(remoteSync, convertImToSyncableMessage(im, account, conversation))
            }
        }
    }

    private fun syncItem(remoteSync: RemoteSync, remoteSyncItem: RemoteSyncItem) {
        syncController.sendRequest(SyncRequest.SyncItemRequest(remoteSyncItem), remoteSync)
    }

    /**
     * Batch version of syncNewMessage. It skips messages whose conversation cannot be found, group
     * chats and conversations with sync disabled, groups the rest by RemoteSyncKey and hands each
     * group to syncItems. Keys with no connection are dropped without sending anything.
     */
    override fun syncNewMessages(listOfMessages: List<InstantMessageData>) {
        if (listOfMessages.isEmpty()) {
            return
        }
        val map = HashMap<RemoteSyncKey, MutableList<RemoteSyncItem>>()
        for (im in listOfMessages) {
            // The conversation is read again for every message, and conversationId must not be
            // null.
            val conversation = imData.getConversationById(im.conversationId!!)
            Log.d( TAG, "syncNewMessage for conversation: " + im.conversationId!!)
            if (conversation == null) {
                Log.e( TAG, "Cannot find conversation for given id: " + im.conversationId!!)
                continue
            }

            if (conversation.isGroupChat) {
                continue
            }
            if (!remoteSyncUtil.remoteSyncEnabled(conversation)) {
                continue
            }
            val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId,
                ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
            val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))

            Log.d( TAG, "SyncNewMessage id: " + im.externalId + " read: " + im.isRead)
            val item = convertImToSyncableMessage(im, account, conversation)
            if (map.containsKey(remoteSyncKey)) {
                map[remoteSyncKey]?.add(item)
            } else {
                val items = mutableListOf<RemoteSyncItem>()
                items.add(item)
                map.put(remoteSyncKey, items)
            }
        }
        for ( (remoteSyncKey, itemsList) in map) {
            RemoteSyncConnectionManager.getRemoteSyncByKey(remoteSyncKey)?.let {
                syncItems(remoteSync = it, remoteSyncItems = itemsList)
            }
        }
    }

    /**
     * Chat-repository version of fetchConversations for a list. Chats whose account cannot be
     * found are skipped, and the rest are grouped by key into one FetchConversationsListRequest
     * per key, under the same feature and account checks.
     */
    override fun fetchChats(listOfChats: ArrayList<ChatData>) {
        if (remoteSyncUtil.isAlreadyStarted || listOfChats.isEmpty()) {
            return
        }
        Log.d( TAG, "Fetching list of conversations")

        val allAccounts = accountsCtrl.getAccounts(IAccountsFilter { acc -> acc.type == EAccountType.SmsApi })
        val syncableAccounts = RemoteSyncUtil.getActiveSyncableXmppAccounts()
        allAccounts.addAll(syncableAccounts)
        val map = HashMap<RemoteSyncKey, MutableList<String>>()
        for (chat in listOfChats) {
            val account = BriaGraph.accounts.getAccount(chat.accountId) ?: continue

            val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))
            if (map.containsKey(remoteSyncKey)) {
                map[remoteSyncKey]?.add(createChatID(chat, account))
            } else {
                val list = mutableListOf<String>()
                list.add(createChatID(chat, account))
                map.put(remoteSyncKey, list)
            }
        }
        for ( (remoteSyncKey, values) in map) {
            if (!RemoteSyncUtil.checkFeature() || allAccounts.size == 0) {
                continue
            }
            remoteSyncUtil.setTimer()
            val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)
            if (remoteSync != null) {
                syncController.sendRequest(SyncRequest.FetchConversationsListRequest(values), remoteSync)
            }
            Log.d( TAG, "FetchConversations for list: $values")
        }
    }

    /**
     * Sends one new chat message to the server. It returns early when the account or its
     * connection is missing, and sends only when remote sync is enabled for the account.
     */
    override fun syncNewMessage(conversation: ChatData, im: Message) {
        val account = BriaGraph.accounts.getAccount(conversation.accountId) ?: return
        val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))

        val remoteSync = RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey) ?: return

        Log.d( TAG, "SyncNewMessage for conversation: " + conversation.id)
        if ( RemoteSyncUtil.remoteSyncEnabled(account)) {
            Log.d( TAG, "SyncNewMessage id: " + im.externalId + " read: " + (im.readState == MessageReadState.READ))
            syncItem(remoteSync, convertImToSyncableMessage(im, account, conversation))
        }

    }

    /**
     * Batch version for chat messages. Each ChatData is kept in conversationsCache, so a batch
     * with many messages of one chat runs a single blocking lookup for it. XMPP group chats and
     * chats with sync disabled are skipped, and the rest are grouped by key and sent through
     * syncItems.
     */
    override fun syncNewMessagesNew(listOfMessages: List<Message>) {
        val map = HashMap<RemoteSyncKey, MutableList<RemoteSyncItem>>()
        val conversationsCache = mutableSetOf<ChatData>()
        var conversation: ChatData?
        for (im in listOfMessages) {
            conversation = conversationsCache.firstOrNull { it.id == im.chatId }
            if (conversation == null) {
                conversation = imData.getChatRepo().getChatById(im.chatId).blockingGet()
                conversation?.let { conversationsCache.add(it) }
            }
            if (conversation == null) {
                Log.e( TAG, "Cannot find conversation for given id: " + im.chatId)
                continue
            }

            Log.d( TAG, "SyncNewMessage for conversation: " + im.chatId)
            if (conversation.type == ChatType.GROUPCHAT_XMPP ) {
                continue
            }
            if (!remoteSyncUtil.remoteSyncEnabled(conversation)) {
                continue
            }
            val account = BriaGraph.accounts.getAccount(conversation.accountId) ?: continue
            val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))

            Log.d( TAG, "syncNewMessage id: ${im.externalId} read: ${im.readState == MessageReadState.READ}")
            val item = convertImToSyncableMessage(im, account, conversation)
            if (map.containsKey(remoteSyncKey)) {
                map[remoteSyncKey]?.add(item)
            } else {
                val items = mutableListOf<RemoteSyncItem>()
                items.add(item)
                map.put(remoteSyncKey, items)
            }
        }
        for ( (remoteSyncKey, itemsList) in map) {
            RemoteSyncConnectionManager.getRemoteSyncByKey(remoteSyncKey)?.let {
                syncItems(remoteSync = it, remoteSyncItems = itemsList)
            }
        }
    }
    
    /**
     * Sends a change to one chat message (read or deleted) as an UpdateItemRequest that carries
     * the server ID, read flag, deleted flag, direction and external ID. Null arguments, a missing
     * account or disabled sync send nothing.
     */
    override fun updateMessage(conversation: ChatData?, im: Message?) {
        if( im == null || conversation == null) {
            return
        }

        val account = BriaGraph.accounts.getAccount(conversation.accountId) ?: return
        if (RemoteSyncUtil.remoteSyncEnabled(account)) {
            Log.d( TAG, "UpdateMessage id:${im.externalId} read: ${im.readState == MessageReadState.READ} del: ${im.deleted}")
            // getRemoteSync may return null here, and the request is passed on to the controller
            // as it is.
            val remoteSync = getRemoteSync(account)
            // Direction is 1 for incoming and 0 for anything else, so an outgoing message and a
            // message with no direction are sent alike.
            val direction = if(im.isIncoming) 1 else if( im.isOutgoing) 0 else 0
            val updateItemData = SyncRequest.UpdateItemRequest(im.serverId, im.readState == MessageReadState.READ, im.deleted, direction, im.externalId)
            updateItem(remoteSync, updateItemData)
        }
    }

    /**
     * Sends a conversation-wide state to the server. read is true only when both the chat
     * repository and imData count 0 unread messages for this chat; the deleted flag comes from the
     * chat. Nothing is sent without a connection.
     */
    override fun updateImConversation(conversation: ChatData) {
        val account = BriaGraph.accounts.getAccount(conversation.accountId)
        if (account != null && RemoteSyncUtil.remoteSyncEnabled(account)) {
            val remoteSync = getRemoteSync(account)
            val accountId = RemoteSyncUtil.createAccountSyncString(account.data)
            val key = createChatID(conversation, account)

            val numberOfUnreadMessagesForChat = imData.getChatRepo().getNumberOfUnreadMessagesForChat(conversation.id, conversation.type)
            val unreadMessagesSize = imData.getNumberOfUnreadMessagesForConversation(conversation.id)

            val read = numberOfUnreadMessagesForChat == 0 && unreadMessagesSize == 0
            Log.d( TAG, "UpdateImConversation key: " + conversation.remoteAddress + " isDeleted: " + conversation.deleted + " areItemsRead: " + read)
            val updateItemData = SyncRequest.UpdateConversationRequest(accountId, key, 0, read, conversation.deleted)
            remoteSync?.let {
                updateConversation(it, updateItemData)
            }
        }
    }

    /**
     * Each item becomes its own SyncItemRequest and is sent in list order; no batch request is
     * built.
     */
    private fun syncItems(remoteSync: RemoteSync, remoteSyncItems: List<RemoteSyncItem>) {
        val list = remoteSyncItems.map { SyncRequest.SyncItemRequest(it) }
        for (request in list) {
            syncController.sendRequest(request, remoteSync)
        }
    }

    /**
     * Old-storage version of updateMessage. Group chats are skipped, and the account is found by
     * matching "user@domain without port" and type against conversation.accountId. The message
     * must already have a server ID, because getServerId is read with !!.
     */
    override fun updateMessage(conversation: ImConversationData?, im: InstantMessageData?) {
        if( im == null || conversation == null) {
            return
        }
        if (conversation.isGroupChat) {
            return
        }

        val account = BriaGraph.accounts.getAccount(IAccountsFilter { acc ->
            acc.type == ImpsUtils.getAccountTypeFromConversationType(conversation.type) &&
                acc.getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(acc.getStr(EAccountSetting.Domain)) == conversation.accountId
        })
        if (account.getBool(EAccountSetting.RemoteSyncEnabled)) {
            Log.d( TAG, "UpdateMessage id: " + im.externalId + " read: " + im.isRead + " del: " + im.deleted)
            val remoteSync = getRemoteSync(account)
            val direction = if(im.isIncoming) 1 else if( im.isOutgoing) 0 else 0
            val updateItemData = SyncRequest.UpdateItemRequest(im.getServerId()!!, im.isRead, im.deleted, direction, im.externalId)
            updateItem(remoteSync, updateItemData)
        }
    }

    /**
     * Takes a nullable connection and passes it to the controller unchanged.
     */
    private fun updateItem(remoteSync: RemoteSync?, remoteSyncUpdateItemData: SyncRequest.UpdateItemRequest) {
        syncController.sendRequest(remoteSyncUpdateItemData, remoteSync)
    }

    /**
     * Old-storage version of updateImConversation. read needs both the local unread count and the
     * stored remote unread count to be 0, and that stored count must exist. A conversation without
     * an ID is always sent as unread.
     */
    override fun updateImConversation(conversation: ImConversationData) {
        val account = BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId,
            ImpsUtils.getAccountTypeFromConversationType(conversation.type)))
        if (RemoteSyncUtil.remoteSyncEnabled(account)) {
            val remoteSync = getRemoteSync(account)
            val accountId = RemoteSyncUtil.createAccountSyncString(account.data)
            val key = createConversationID(conversation)
            val read: Boolean
            read = if (conversation.id != null) {
                val numberOfUnreadMessagesForChat = imData.getNumberOfUnreadMessagesForConversation(conversation.id!!)
                val unreadMessagesSize = imData.getRemoteSyncUnreadMessagesCount(conversation.id!!)!!
                numberOfUnreadMessagesForChat == 0 && unreadMessagesSize == 0
            } else {
                false
            }
            Log.d( TAG, "UpdateImConversation key: " + conversation.remoteKey + " isDeleted: " + conversation.isDeleted + " areItemsRead: " + read)
            val updateItemData = SyncRequest.UpdateConversationRequest(accountId, key, 0, read, conversation.isDeleted)
            remoteSync?.let {
                updateConversation(it, updateItemData)
            }
        }
    }

    private fun updateConversation(remoteSync: RemoteSync, updateConversationRequest: SyncRequest.UpdateConversationRequest) {
        syncController.sendRequest(updateConversationRequest, remoteSync)
    }

    /**
     * Resolves the shared connection from the account's type and sync server.
     */
    private fun getRemoteSync(account: Account): RemoteSync? {
        val remoteSyncKey = RemoteSyncKey(account.type, account.getStr(EAccountSetting.RemoteSyncServer))
        return RemoteSyncConnectionManager.getRemoteSyncByKey( remoteSyncKey)
    }

    override fun onConnectionState(event: OnConnectionState) {
        handleOnConnectionState(event)
    }

    override fun onError(event: OnError) {
        Log.d( TAG, "OnError - reqID: " + event.onErrorEvent.requestID + " code:  " + event.onErrorEvent.errorCode
                + " message: " + event.onErrorEvent.errorMessage)
        handleOnError(event)
    }

    override fun onSetAccounts(event: OnSetAccounts) {
        Log.d( TAG, "OnSetAccounts - reqID: " + event.setAccountsEvent.requestID)
        handleOnSetAccounts(event)
    }

    override fun onSyncItemsComplete(event: OnSyncItemsComplete) {
        Log.d( TAG, "OnSyncItemsComplete, reqID: " + event.syncItemsCompleteEvent.requestID)
        handleOnSyncItemsComplete(event)
    }

    override fun onNotificationUpdate(event: OnNotificationUpdate) {
        Log.d( TAG, "OnNotificationUpdate  items count: " + event.notificationUpdateEvent.itemsCount)
        handleOnNotificationUpdate(event)
    }

    /**
     * Fetch-completion events are applied through imData's conversation-based calls; the range,
     * update-item and conversation-update events below are routed the same way.
     */
    override fun onFetchConversationComplete(event: OnFetchConversationComplete) {
        handleOnFetchConversationCompleteOld(event)
    }

    override fun onFetchRangeComplete(event: OnFetchRangeComplete) {
        Log.d( TAG, "OnFetchRangeComplete items count: " + event.fetchRangeCompleteEvent.itemsCount + ", reqID: "
                + event.fetchRangeCompleteEvent.requestID)
        handleOnFetchRangeCompleteOld(event)
    }

    override fun onUpdateItemComplete(event: OnUpdateItemComplete) {
        Log.d( TAG, "OnUpdateItemComplete, reqID: " + event.updateItemCompleteEvent.requestID)
        handleOnUpdateItemCompleteOld(event)
    }

    override fun onUpdateItemsComplete(event: OnUpdateItemsComplete) {
        handleOnUpdateItemsComplete(event)
    }

    override fun onConversationUpdate(event: OnConversationUpdated) {
        Log.d( TAG, "OnConversationUpdated, reqID: " + event.conversationUpdatedEvent.requestID
                + "conversationID: " + event.conversationUpdatedEvent.conversationID + " items read: "
                + event.conversationUpdatedEvent.setItemsRead + " items deleted: "
                + event.conversationUpdatedEvent.setItemsDeleted)
        handleOnConversationUpdatedOld(event)
    }

    override fun onMessageCount(event: OnMessageCount) {
        Log.d( TAG, "OnMessageCount, reqID: " + event.messageCountEvent.requestID)
        handleOnMessageCount(event)
    }

    override fun onTimestampDelta(event: OnTimestampDelta) {
        Log.d( TAG, "OnTimestampDelta, reqID: " + event.timestampDeltaEvent.timestampDelta)
        handleOnTimestampDelta(event)
    }

    /**
     * Message-count events, account-set changes, item updates and registration state changes take
     * no action here.
     */
    private fun handleOnMessageCount(event: OnMessageCount) {}

    override fun onAccountsChanged(changeInfo: AccountsChangeInfo) {}

    override fun onItemsUpdated(event: OnItemsUpdated) {}

    override fun onStateChanged(account: Account, state: ERegistrationState) {}
}
