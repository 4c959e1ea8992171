/*
 * Keeps one shared cache of remote sync connections, each made from an SDK remote sync API and
 * matched by its RemoteSyncKey, and forwards every SDK callback as a RemoteSyncEventHandler event
 * on one RxJava stream. createRemoteSync and createRemoteSyncNew return a cached entry with the
 * same key or build a new one through createRemoteSyncInstance. That method also gives the SDK
 * object a queue and sends analytics when connection counts look high. connect, disconnect,
 * dispose and the bulk variants act on cached entries, often filtered by account type. Handlers
 * from createHandler write the connection state onto the cached entry before emitting, so state
 * queries read what the last callback set.
 */
package com.lanvino.common.controller.remotesync.connection

import android.os.Bundle

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncQueue
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object RemoteSyncConnectionManager {
    /**
     * Set by every createRemoteSync and createRemoteSyncNew call, even when a cached entry is
     * returned. connect reads it through a safe call, so before any create call it skips adding
     * the handler.
     */
    private var mRemoteSyncApi: SipRemoteSyncApi? = null
    internal var TAG = "RemoteSyncConnectionManager"
    /**
     * Held while createRemoteSyncInstance builds an entry and its queue, and around each call of
     * disconnect(RemoteSync).
     */
    private val mLockOnRemoveHandler = Object()

    /**
     * One RemoteSyncQueue per SDK object, filled only in createRemoteSyncInstance and read through
     * getRemoteSyncQueue. A plain HashMap, so every write here happens under mLockOnRemoveHandler.
     */
    private val mRemoteSyncQueueMap = HashMap<SipRemoteSync, RemoteSyncQueue>()
    /**
     * CopyOnWriteArrayList, so forEach and filter iterate over a snapshot while SDK callbacks on
     * other threads read or change the list.
     */
    val cachedConnections : CopyOnWriteArrayList<RemoteSync> = CopyOnWriteArrayList<RemoteSync>()
    val remoteSyncExecutor: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor()

    /**
     * toSerialized lets several SDK callback threads call onNext at once. PublishSubject replays
     * nothing, so a subscriber only sees events emitted after it subscribes.
     */
    private val subject: Subject<RemoteSyncEventHandler> = PublishSubject.create<RemoteSyncEventHandler>().toSerialized()
    val events: Observable<RemoteSyncEventHandler> get() = subject

    /**
     * Read once, when the object is first initialised.
     */
    private val accounts = BriaGraph.accounts

    fun handleAppInBackground() {
        // ToDo -> Handle app in background?
    }

    //region EVENT RELATED
    internal fun emit(event: RemoteSyncEventHandler) {
        // Internal, so other classes in this module can push events into the same stream as the
        // SDK handlers.
        subject.onNext(event)
    }
    //endregion

    //region NEW
    // ------------------------- NEW METHODS ------------------------------- //

    fun isConnected(account: Account): Boolean {
        // Narrows the cache to the account's type, then takes the first entry containing the
        // account. With no match the state falls back to Disconnected, so the result is false.
        val state = cachedConnections.filterByType(account.type).getRemoteSyncForAccount(account)?.remoteSyncData?.state ?: ERemoteSyncState.Disconnected
        return state == ERemoteSyncState.Connected
    }

    fun areAllConnected(accounts: List<Account>): Boolean {
        // Guarded because reduce throws on an empty list.
        if (accounts.isEmpty()) {
            Log.v(TAG, "Empty account list is passed in areAllConnected()  method. This should not happened.")
            return false
        }
        // No type filter here. Each account maps to true only if its connection is Connected, and
        // the results are joined with &&. For example, [Connected, Connecting] maps to [true,
        // false] and gives false, and an account with no cached connection gives false.
        return accounts.map { account ->
            cachedConnections.getRemoteSyncForAccount(account)?.remoteSyncData?.state == ERemoteSyncState.Connected
        }.reduce { acc, b -> acc && b }
    }

    fun failedConnectionsPresent(accounts: List<Account>): Boolean {
        // Same guard as areAllConnected, since reduce throws on an empty list.
        if (accounts.isEmpty()) {
            Log.v(TAG, "Empty account list is passed in failedConnectionsPresent()  method. This should not happened.")
            return false
        }
        // Maps each account to whether its connection is in Failed state, then joins the results
        // with &&. For example, [Failed, Failed] gives true and [Failed, Connected] gives false.
        return accounts.map { account ->
            cachedConnections.getRemoteSyncForAccount(account)?.remoteSyncData?.state == ERemoteSyncState.Failed
        }.reduce { acc, b -> acc && b }
    }

    private fun createRemoteSyncInstance(remoteSyncApi: SipRemoteSyncApi, remoteSyncData: RemoteSyncData): RemoteSync {
        Log.d(TAG, "Create remote sync for accounts: ${remoteSyncData.accountSyncString}")
        // The synchronized block returns the new RemoteSync, so creating the SDK object, adding it
        // to the cache and adding its queue happen as one step under the lock.
        return synchronized(mLockOnRemoveHandler) {
            // The handler captures the data's key, and its callbacks find this entry by that key.
            val sipRemoteSync = remoteSyncApi.Create(createHandler(remoteSyncData.key))
            val remoteSync = RemoteSync(sipRemoteSync, remoteSyncData, BriaGraph.device)
            cachedConnections.add(remoteSync)

            // Runs after the add, so the counts include the new connection.
            sendDataToFirebase()

            // Adds a queue only if this SDK object has none, so an existing queue is kept.
            if (!mRemoteSyncQueueMap.containsKey(sipRemoteSync)) {
                val remoteSyncQueue = RemoteSyncQueue()
                mRemoteSyncQueueMap[sipRemoteSync] = remoteSyncQueue
            }
            return remoteSync
        }
    }

    /**
     * Two separate checks. Example: with 3 cached connections and 2 accounts, it sends
     * too_much_total_sync_connections with ACC_CONN_DIFF = 1.
     */
    private fun sendDataToFirebase() {
        // Data to firebase
        val connectionsSize = cachedConnections.size
        val accountsSize = BriaGraph.accounts.accounts.size
        if (connectionsSize > accountsSize) {
            val bundle = Bundle().apply {
                putInt("TOTAL_CONNECTION_COUNT", connectionsSize)
                putInt("TOTAL_ACC_COUNT", accountsSize)
                putInt("ACC_CONN_DIFF", connectionsSize - accountsSize)
            }
            Analytics.send("too_much_total_sync_connections", bundle)
            Log.d(TAG, "More sync connection than accounts.")
            Log.d(TAG, "Num of acc: $accountsSize num of conn: $connectionsSize")
        }

        // Counts cached Sip connections. Any count above one triggers the event, even when there
        // are as many Sip accounts. For example, 2 Sip connections and 2 Sip accounts still report
        // a diff of 0.
        val sipConnectionsSize = cachedConnections.filter { remoteSync -> remoteSync.remoteSyncData.accountType == EAccountType.Sip }.size

        if (sipConnectionsSize > 1) {
            val sipAccountsSize = accounts.accounts.filter { it.type == EAccountType.Sip }.size
            val bundle = Bundle().apply {
                putInt("TOTAL_SIP_CONNECTION_COUNT", sipConnectionsSize)
                putInt("TOTAL_SIP_ACC_COUNT", sipAccountsSize)
                putInt("ACC_CONN_DIFF", sipConnectionsSize - sipAccountsSize)
            }
            Analytics.send("too_much_sip_sync_connections", bundle)
            Log.d(TAG, "More than one sip sync connection")
            Log.d(TAG, "Num of sip acc: $sipAccountsSize num of sip sync conn: $sipConnectionsSize")
        }

    }

    fun createRemoteSync(remoteSyncApi: SipRemoteSyncApi, remoteSyncData: RemoteSyncData): RemoteSync {
        mRemoteSyncApi = remoteSyncApi
        // Matching is by key only, so a second call with an equal key never creates a second SDK
        // object.
        val remoteSyncByKey = cachedConnections.firstOrNull { it.remoteSyncData.key == remoteSyncData.key }
        return remoteSyncByKey ?.let { remoteSync ->
            Log.d(TAG, "Connection is cached.")
            // The cached entry takes the new account string, while the rest of its data stays the
            // same.
            remoteSync.remoteSyncData.accountSyncString = remoteSyncData.accountSyncString
            // Only an entry that is already Connected gets setAccounts called at once. Entries in
            // other states just keep the updated string.
            if (remoteSync.remoteSyncData.state == ERemoteSyncState.Connected) {
                remoteSync.setAccounts()
            }
            remoteSync
        }
                ?: run {
                    Log.d(TAG, "Create a connection.")
                    createRemoteSyncInstance(remoteSyncApi, remoteSyncData)
                }
    }

    fun connect(remoteSync: RemoteSync) {
        Log.d(TAG, "Connect remote sync for accounts: ${remoteSync.remoteSyncData.accountSyncString}")
        // Looks up the cached entry by key instead of using the argument. If nothing with that key
        // is cached, the call does nothing.
        val remoteSyncByKey = getRemoteSyncByKey(remoteSync.remoteSyncData.key)
        remoteSyncByKey?.let { rs ->
            rs.connect()
            // After connecting, registers another handler for the same key through the API saved
            // by the last create call.
            mRemoteSyncApi?.addHandler(rs.sipRemoteSync.handle(), createHandler(rs.remoteSyncData.key))
        }
    }

    fun disconnect(remoteSync: RemoteSync) {
        Log.d(TAG, "Disconnect remote sync for accounts: ${remoteSync.remoteSyncData.accountSyncString}")
        // Acts on the given instance without a cache lookup, and leaves it in the cache.
        synchronized(mLockOnRemoveHandler) {
            remoteSync.disconnect()
        }
    }

    fun dispose(remoteSync: RemoteSync) {
        Log.d(TAG, "Dispose remote sync for accounts: ${remoteSync.remoteSyncData.accountSyncString}")
        // The lookup is by key, but the removal below finds the index by equality with the passed
        // instance.
        val remoteSyncByKey = getRemoteSyncByKey(remoteSync.remoteSyncData.key)
        remoteSyncByKey?.let { rs ->
            rs.disconnect()
            val rsIndex = cachedConnections.indexOfFirst { it == remoteSync }
            cachedConnections.removeAt(rsIndex)
        }
    }

    fun disposeAll() {
        Log.d(TAG, "Dispose all remote sync instances")
        // Disconnects every entry, each under the lock, then empties the cache. The queue map is
        // left as it is.
        disconnectAllNew()
        cachedConnections.clear()
    }

    fun disposeAllSipBasedNew() {
        Log.d(TAG, "Dispose all sip remote sync instances")
        // filter makes a copy, and disconnect is called directly on each RemoteSync without taking
        // mLockOnRemoveHandler.
        cachedConnections
                .filter { it.remoteSyncData.accountType == EAccountType.Sip }
                .forEach { it.disconnect() }

        // Removal happens after disconnecting, with the same Sip predicate.
        cachedConnections.removeAll { it.remoteSyncData.accountType == EAccountType.Sip }
    }

    fun disposeAllMessageBasedNew() {
        Log.d(TAG, "Dispose all message remote sync instances")
        // Message-based means Xmpp or SmsApi, the same predicate as the removal below.
        disconnectAllMessageBasedNew()
        cachedConnections.removeAll { it.remoteSyncData.accountType == EAccountType.Xmpp || it.remoteSyncData.accountType == EAccountType.SmsApi }
    }

    fun disconnectAllNew() {
        Log.d(TAG, "Disconnect all remote sync instances")
        cachedConnections.forEach {
            disconnect(it)
        }
    }

    fun disconnectAllMessageBasedNew() {
        Log.d(TAG, "Disconnect all message based remote sync instances")
        cachedConnections
                .filter { it.remoteSyncData.accountType == EAccountType.Xmpp || it.remoteSyncData.accountType == EAccountType.SmsApi }
                .forEach {
                    disconnect(it)
                }
    }

    fun disconnectAllSipBasedNew() {
        Log.d(TAG, "Disconnect all sip based remote sync instances")
        cachedConnections
                .filter { it.remoteSyncData.accountType == EAccountType.Sip }
                .forEach { disconnect(it) }
    }

    /**
     * Unlike createRemoteSync, a cached entry is returned unchanged: its account string is not
     * updated and setAccounts is not called.
     */
    fun createRemoteSyncNew(remoteSyncApi: SipRemoteSyncApi, data: RemoteSyncData): RemoteSync{
        mRemoteSyncApi = remoteSyncApi
        val remoteSyncByKey = cachedConnections.firstOrNull { it.remoteSyncData.key == data.key }
        return remoteSyncByKey ?.let {
            Log.d(TAG, "There is already remote sync created with that key")
            it
        }
                ?: createRemoteSyncInstance(remoteSyncApi, data)
    }
    //endregion

    //region OLD METHODS
    // --------------------------------- OLD METHODS --------------------------------------- //

    fun disconnectAll() {
        // Disconnects without the lock, then clears the whole cache.
        cachedConnections.forEach { it.disconnect() }
        cachedConnections.clear()
    }

    fun disconnectAllMessageBased() {
        // Same Xmpp/SmsApi predicate for disconnecting and for removal, without the lock.
        cachedConnections
                .filter { it.remoteSyncData.accountType == EAccountType.Xmpp || it.remoteSyncData.accountType == EAccountType.SmsApi }
                .forEach { it.disconnect() }
        cachedConnections.removeAll { it.remoteSyncData.accountType == EAccountType.Xmpp || it.remoteSyncData.accountType == EAccountType.SmsApi }
    }

    fun isConnected(rs: RemoteSync): Boolean {
        // Reads the state of the given instance directly, without a cache lookup.
        return rs.remoteSyncData.state == ERemoteSyncState.Connected
    }

    /**
     * Null data counts as Disconnected.
     */
    fun getRemoteSyncState(remoteSyncData: RemoteSyncData?) = remoteSyncData?.state ?: ERemoteSyncState.Disconnected

    //endregion

    //region Accessors
    // --------------------------------- GETTERS/SETTERS --------------------------------------------- //

    fun getRemoteSyncByKey(key: RemoteSyncKey): RemoteSync? {
        // First entry whose key is equal wins.
        return cachedConnections.firstOrNull { it.remoteSyncData.key == key }
    }

    fun getRemoteSync(sipRemoteSync: SipRemoteSync): RemoteSync? {
        // Matches on the SDK object held by each cached entry.
        return cachedConnections.firstOrNull { rs -> rs.sipRemoteSync == sipRemoteSync }
    }

    fun getRemoteSyncQueue(remoteSync: SipRemoteSync): RemoteSyncQueue? {
        // Null when createRemoteSyncInstance never made a queue for this SDK object.
        return mRemoteSyncQueueMap[remoteSync]
    }
    // --------------------------------------------------------------------------------------------- //
    //endregion

    //region Helpers
    // Keeps only the connections of the given account type
    private fun List<RemoteSync>.filterByType(type: EAccountType): List<RemoteSync> {
        // Returns a new list, so the cache itself is never changed.
        return filter { it.remoteSyncData.accountType == type }.toMutableList()
    }

    /**
     * If several entries contain the account, the first in cache order is used.
     */
    private fun List<RemoteSync>.getRemoteSyncForAccount(account: Account): RemoteSync? {
        return firstOrNull { it.containsAccount(account) }
    }
    //endregion

    //region SipRemoteSyncAdapter
    private fun createHandler(key: RemoteSyncKey): SipRemoteSyncHandler.SipRemoteSyncAdapter {
        // Each override calls the adapter's super method, then emits a matching
        // RemoteSyncEventHandler event carrying the SDK object and the raw event.
        return object : SipRemoteSyncHandler.SipRemoteSyncAdapter() {
            override fun onSetAccounts(sipRemoteSync: SipRemoteSync, setAccountsEvent: Remotesync.RemoteSyncEvents.SetAccountsEvent) {
                super.onSetAccounts(sipRemoteSync, setAccountsEvent)
                emit(RemoteSyncEventHandler.OnSetAccounts(sipRemoteSync, setAccountsEvent))
            }

            override fun onConnectionState(sipRemoteSync: SipRemoteSync, connectionStateEvent: Remotesync.RemoteSyncEvents.ConnectionStateEvent) {
                super.onConnectionState(sipRemoteSync, connectionStateEvent)

                Log.d(TAG, "onConnectionState current state: ${connectionStateEvent.currentState}")

                // Finds the entry by the key captured when the handler was made, not by the
                // sipRemoteSync argument. If no entry has that key, for example after dispose, no
                // state changes but the event is still emitted.
                cachedConnections.find { it.remoteSyncData.key == key }?.run {
                    Log.d(TAG, "State changed on remote sync connection for accounts: ${this.remoteSyncData.accountSyncString}. Previous state: ${connectionStateEvent.previousState} - current state : ${connectionStateEvent.currentState}")
                    // 0 disconnected, 1 connecting, 2 connected, 3 failed
                    remoteSyncData.state = when (connectionStateEvent.currentState) {
                        0 -> ERemoteSyncState.Disconnected
                        1 -> ERemoteSyncState.Connecting
                        2 -> ERemoteSyncState.Connected
                        3 -> ERemoteSyncState.Failed
                        else -> {
                            // Any other code, for example 5, is logged and stored as Failed.
                            Log.d(TAG, "This type of Remotesync.RemoteSyncTypes is not handled in when clause.")
                            ERemoteSyncState.Failed
                        }
                    }
                }

                // Emitted after the state write, so subscribers that query isConnected see the new
                // state.
                emit(RemoteSyncEventHandler.OnConnectionState(sipRemoteSync, connectionStateEvent))
            }

            /**
             * This and the callbacks below change no cached state and only forward the event.
             */
            override fun onSyncItemsComplete(sipRemoteSync: SipRemoteSync, syncItemsCompleteEvent: Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent) {
                super.onSyncItemsComplete(sipRemoteSync, syncItemsCompleteEvent)
                emit(RemoteSyncEventHandler.OnSyncItemsComplete(sipRemoteSync, syncItemsCompleteEvent))
            }

            override fun onError(sipRemoteSync: SipRemoteSync, onErrorEvent: Remotesync.RemoteSyncEvents.OnErrorEvent) {
                super.onError(sipRemoteSync, onErrorEvent)
                emit(RemoteSyncEventHandler.OnError(sipRemoteSync, onErrorEvent))
            }

            override fun onItemsUpdated(sipRemoteSync: SipRemoteSync, itemsUpdatedEvent: Remotesync.RemoteSyncEvents.ItemsUpdatedEvent) {
                super.onItemsUpdated(sipRemoteSync, itemsUpdatedEvent)
                emit(RemoteSyncEventHandler.OnItemsUpdated(sipRemoteSync, itemsUpdatedEvent))
            }

            override fun onNotificationUpdate(sipRemoteSync: SipRemoteSync, notificationUpdateEvent: Remotesync.RemoteSyncEvents.NotificationUpdateEvent) {
                super.onNotificationUpdate(sipRemoteSync, notificationUpdateEvent)
                emit(RemoteSyncEventHandler.OnNotificationUpdate(sipRemoteSync, notificationUpdateEvent))
            }

            override fun onFetchConversationComplete(sipRemoteSync: SipRemoteSync, fetchConversationsCompleteEvent: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent) {
                super.onFetchConversationComplete(sipRemoteSync, fetchConversationsCompleteEvent)
                emit(RemoteSyncEventHandler.OnFetchConversationComplete(sipRemoteSync, fetchConversationsCompleteEvent))
            }

            override fun onConversationUpdated(sipRemoteSync: SipRemoteSync, conversationUpdatedEvent: Remotesync.RemoteSyncEvents.ConversationUpdatedEvent) {
                super.onConversationUpdated(sipRemoteSync, conversationUpdatedEvent)
                emit(RemoteSyncEventHandler.OnConversationUpdated(sipRemoteSync, conversationUpdatedEvent))
            }

            override fun onFetchRangeComplete(sipRemoteSync: SipRemoteSync, fetchRangeCompleteEvent: Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent) {
                super.onFetchRangeComplete(sipRemoteSync, fetchRangeCompleteEvent)
                emit(RemoteSyncEventHandler.OnFetchRangeComplete(sipRemoteSync, fetchRangeCompleteEvent))
            }

            override fun onMessageCount(sipRemoteSync: SipRemoteSync, messageCountEvent: Remotesync.RemoteSyncEvents.MessageCountEvent) {
                super.onMessageCount(sipRemoteSync, messageCountEvent)
                emit(RemoteSyncEventHandler.OnMessageCount(sipRemoteSync, messageCountEvent))
            }

            override fun onUpdateItemComplete(sipRemoteSync: SipRemoteSync, updateItemCompleteEvent: Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent) {
                super.onUpdateItemComplete(sipRemoteSync, updateItemCompleteEvent)
                emit(RemoteSyncEventHandler.OnUpdateItemComplete(sipRemoteSync, updateItemCompleteEvent))
            }

            override fun onUpdateItemsComplete(sipRemoteSync: SipRemoteSync, updateItemsCompleteEvent: Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent) {
                super.onUpdateItemsComplete(sipRemoteSync, updateItemsCompleteEvent)
                emit(RemoteSyncEventHandler.OnUpdateItemsComplete(sipRemoteSync, updateItemsCompleteEvent))
            }

            /**
             * Like the other pass-through callbacks, the timestamp delta is forwarded without
             * touching remoteSyncData.
             */
            override fun onTimestampDelta(sipRemoteSync: SipRemoteSync, timestampDeltaEvent: Remotesync.RemoteSyncEvents.TimestampDeltaEvent) {
                super.onTimestampDelta(sipRemoteSync, timestampDeltaEvent)
                emit(RemoteSyncEventHandler.OnTimestampDelta(sipRemoteSync, timestampDeltaEvent))
            }
        }
    }
    //endregion
}
