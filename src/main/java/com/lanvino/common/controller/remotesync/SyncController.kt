/*
 * Queues outgoing remote-sync requests by kind, sends them over a RemoteSync connection when it is
 * connected, and drops each one when the matching response or error event arrives. A request
 * counts as unsent while its requestId is -1. sendRequest stamps the id returned by the connection
 * and keeps the request in its list until handleEvent sees an event carrying that id. Change
 * requests (sync items, item updates, conversation updates) take priority: fetch-type requests are
 * held back while change requests are still unsent, and completion events release the held
 * fetches. init loads the persisted change queues, and dispose saves the unsent ones back and
 * empties every list.
 */
package com.lanvino.common.controller.remotesync

import android.content.Context
import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.util.Log
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Owns all queue state for one remote sync connection; for response events the queues are adjusted
 * before the delegate is told, so delegate callbacks see lists that no longer hold the answered
 * request.
 */
class SyncController(val delegate: SyncDelegate) {
    private val TAG = "SyncController"

    /**
     * Sync item requests that are unsent or waiting for a response; a Connected state event
     * resends everything in it, and dispose persists only its unsent part.
     */
    private val syncItems = mutableListOf<SyncRequest.SyncItemRequest>()

    /**
     * Item updates; an update whose serverId is 0 or -1 stays here unsent until an
     * OnSyncItemsComplete response supplies a server id for its client id.
     */
    private val updateItems = mutableListOf<SyncRequest.UpdateItemRequest>()
    private val updateConversationItems = mutableListOf<SyncRequest.UpdateConversationRequest>()

    /**
     * Fetch-type queues; entries stay until their completion event or an error with the same
     * request id, and dispose discards them without persisting.
     */
    private val fetchConversationsItems = mutableListOf<SyncRequest.FetchConversationsRequest>()
    private val fetchConversationsListItems = mutableListOf<SyncRequest.FetchConversationsListRequest>()

    private val fetchRangeItems = mutableListOf<SyncRequest.FetchRangeRevisionRequest>()
    private val getMessageCountItems = mutableListOf<SyncRequest.GetMessageCountRequest>()

    /**
     * Dispatches by request type and appends the request back to its list in every branch, either
     * stamped with a request id or held with its id unchanged (still -1 if new). Callers that pull
     * a request out of a list to resend it rely on this re-append to keep it tracked.
     */
    fun sendRequest(request: SyncRequest, remoteSync: RemoteSync?) {
        Log.d(TAG, "SendRequest called for remote sync connection with key: ${remoteSync?.remoteSyncData?.key}}")
        Log.d(TAG, "Sending ${request.javaClass.simpleName} item")

        when (request) {
            is SyncRequest.SyncItemRequest -> {
                // delegateRequest returns the same object, so the request is added whether or not
                // the connection accepted it.
                syncItems += delegateRequest(request, remoteSync, sendSyncItem)
                Log.d(TAG, "SyncItemRequest list count: ${syncItems.size}")
            }

            is SyncRequest.UpdateItemRequest -> {
                // 0 and -1 mark an item with no server id, so the update is parked without a
                // request id; each later flush re-parks it, so while one exists
                // sendAllPendingChangeRequests reports pending changes and fetches stay held.
                if (request.serverId == 0L || request.serverId == -1L) {
                    Log.d(TAG, "Update item is not synced so it will be stored to update list")
                    updateItems += request
                    return
                }
                updateItems += delegateRequest(request, remoteSync, sendUpdateItem)
                Log.d(TAG, "UpdateItemRequest list count: ${updateItems.size}")
            }

            is SyncRequest.UpdateConversationRequest -> {
                updateConversationItems += delegateRequest(request, remoteSync, sendConversationUpdateItem)
                Log.d(TAG, "UpdateConversationRequest list count: ${updateConversationItems.size}")
            }

            is SyncRequest.FetchConversationsRequest -> {
                // The fetch goes out only if no change request was unsent; the flush runs either
                // way, so pending changes are dispatched before this fetch can be.
                if (sendAllPendingChangeRequests(remoteSync)) {
                    fetchConversationsItems += delegateRequest(request, remoteSync, sendFetchConversationsItem)
                } else {
                    Log.d(TAG, "Sending FetchConversationsRequest item failed there are pending requests that have higher priority")
                    fetchConversationsItems += request
                }
                Log.d(TAG, "FetchConversationsRequest list count: ${fetchConversationsItems.size}")
            }
            is SyncRequest.FetchConversationsListRequest -> {
                // The flush runs first and its result is stored, and sendFetchRequests sits left
                // of && so it also runs in every case, sending the oldest unsent conversations,
                // conversations-list and message-count requests ahead of this one. Since
                // sendFetchRequests returns true, only changesSent decides whether this request
                // goes out now.
                val changesSent = sendAllPendingChangeRequests(remoteSync)
                if (sendFetchRequests(remoteSync) && changesSent) {
                    fetchConversationsListItems += delegateRequest(request, remoteSync, sendFetchConversationsListItem)
                } else {
                    Log.d(TAG, "Sending FetchConversationsListRequest item failed there are pending requests that have higher priority")
                    fetchConversationsListItems += request
                }
                Log.d(TAG, "FetchConversationsRequest list count: ${fetchConversationsListItems.size}")
            }

            is SyncRequest.GetMessageCountRequest -> {
                // Same order as the list request: changes are flushed, older queued fetches go
                // out, and this request waits if any change was unsent.
                val changesSent = sendAllPendingChangeRequests(remoteSync)
                if (sendFetchRequests(remoteSync) && changesSent) {
                    getMessageCountItems += delegateRequest(request, remoteSync, sendGetMessagesCountListItem)
                } else {
                    Log.d(TAG, "Sending GetMessageCountRequest item failed there are pending requests that have higher priority")
                    getMessageCountItems += request
                }
                Log.d(TAG, "GetMessageCountRequest list count: ${getMessageCountItems.size}")
            }

            is SyncRequest.FetchRangeRevisionRequest -> {
                // Same rule again; sendFetchRequests does not drain fetchRangeItems, so older
                // range requests are released only by sendFetchRangeRevisionRequests.
                val changesSent = sendAllPendingChangeRequests(remoteSync)
                if (sendFetchRequests(remoteSync) && changesSent) {
                    fetchRangeItems += delegateRequest(request, remoteSync, sendFetchRangeItem)
                } else {
                    Log.d(TAG, "Sending FetchRangeRevisionRequest item failed there are pending requests that have higher priority")
                    fetchRangeItems += request
                }
                Log.d(TAG, "FetchRangeRevisionRequest list count: ${fetchRangeItems.size}")
            }
        }
    }

    /**
     * Sends the first pending request of each fetch list
     */
    private fun sendFetchRequests(remoteSync: RemoteSync?): Boolean {

        // Each request is removed before sendRequest re-appends it, which keeps one copy and stops
        // the nested sendFetchRequests call made by the list and message-count branches from
        // picking the same request again.
        val fetchRequest = fetchConversationsItems.filterNotSent().firstOrNull()
        if (fetchRequest != null) {
            fetchConversationsItems.remove(fetchRequest)
            sendRequest(fetchRequest, remoteSync)
        }

        val fetchConversationsListRequest = fetchConversationsListItems.filterNotSent().firstOrNull()
        if (fetchConversationsListRequest != null) {
            fetchConversationsListItems.remove(fetchConversationsListRequest)
            sendRequest(fetchConversationsListRequest, remoteSync)
        }

        val getMessageCountRequest = getMessageCountItems.filterNotSent().firstOrNull()
        if (getMessageCountRequest != null) {
            getMessageCountItems.remove(getMessageCountRequest)
            sendRequest(getMessageCountRequest, remoteSync)
        }

        // Returns true in every case, so the callers' && checks depend only on the change flush.
        return true
    }

    /**
     * Sends fetch range revision request
     */
    private fun sendFetchRangeRevisionRequests(remoteSync: RemoteSync?): Boolean {

        // Releases at most one range request per call; true means none was unsent, false means one
        // was just sent.
        val fetchRevisionRequests = fetchRangeItems.filterNotSent()
        if (fetchRevisionRequests.isEmpty()) {
            return true
        }
        fetchRevisionRequests.first().let {
            fetchRangeItems.remove(it)
            sendRequest(it, remoteSync)
        }

        return false
    }

    /**
     * Sends all of the pending update/update conversation/sync requests.
     * Returns true only if there was nothing pending to send.
     */
    private fun sendAllPendingChangeRequests(remoteSync: RemoteSync?): Boolean {

        // Example: two unsent updates and no other unsent changes; both are removed and resent,
        // nothingSend becomes false, and the caller queues its fetch instead of sending it.
        var nothingSend = true

        val updateRequests = updateItems.filterNotSent()
        if (updateRequests.isNotEmpty()) {
            // The unsent requests are removed before resending because sendRequest appends each
            // one back; without the removal each would appear twice.
            updateItems.removeAll(updateRequests)
            updateRequests.forEach { sendRequest(it, remoteSync) }
            // updateRequests is a separate filtered list that removeAll does not shrink, so inside
            // this block the flag is always set to false.
            nothingSend = updateRequests.isEmpty()
        }

        val updateConversationRequests = updateConversationItems.filterNotSent()
        if (updateConversationRequests.isNotEmpty()) {
            updateConversationItems.removeAll(updateConversationRequests)
            updateConversationRequests.forEach { sendRequest(it, remoteSync) }
            nothingSend = updateConversationRequests.isEmpty()
        }

        val syncItemRequests = syncItems.filterNotSent()
        if (syncItemRequests.isNotEmpty()) {
            syncItems.removeAll(syncItemRequests)
            syncItemRequests.forEach { sendRequest(it, remoteSync) }
            nothingSend = syncItemRequests.isEmpty()
        }

        return nothingSend
    }

    /**
     * Only a connection whose state is Connected gets the request; otherwise it is returned
     * untouched, so a new request keeps requestId -1 and is found by the next filterNotSent.
     * Returning the same object lets callers append it with +=.
     */
    private fun <T : SyncRequest> delegateRequest(req: T,
                                                  remoteSync: RemoteSync?,
                                                  delegateFunc: (request: T, connection: RemoteSync?) -> Long): T {
        if (remoteSync?.remoteSyncData?.state == ERemoteSyncState.Connected) {
            req.requestId = delegateFunc(req, remoteSync)
            Log.d(TAG, "Sync item sent. Request id: ${req.requestId}")
        }
        else {
            Log.d(TAG, "Sync item failed to send. No connection.")
        }

        return req
    }

    /**
     * Routes a connection event: response events drop the matching request by request id, may
     * release held requests, and then notify the delegate.
     */
    fun handleEvent(event: RemoteSyncEventHandler, sync: RemoteSync) {
        when (event) {
            is RemoteSyncEventHandler.OnConnectionState -> {
                delegate.onConnectionState(event)

                // On reconnect only sync items are replayed, including ones that already carry a
                // request id. The list is copied and cleared first because sendRequest appends to
                // syncItems during the loop, which would otherwise change the list being iterated
                // and duplicate entries.
                if (sync.remoteSyncData.state == ERemoteSyncState.Connected) {

                    val list = ArrayList(syncItems)
                    syncItems.clear()

                    for (request in list) {
                        sendRequest(request, sync)
                    }
                }
            }

            is RemoteSyncEventHandler.OnTimestampDelta -> {
                delegate.onTimestampDelta(event)
            }

            is RemoteSyncEventHandler.OnMessageCount -> {
                Log.d(TAG, "OnMessageCount response returned with request id: ${event.messageCountEvent.requestID}")
                // Message count responses free their queue entry but release no held requests.
                getMessageCountItems.removeAll { it.requestId == event.messageCountEvent.requestID }
                Log.d(TAG, "GetMessageCountRequest list count: ${getMessageCountItems.size}")
                delegate.onMessageCount(event)
            }

            is RemoteSyncEventHandler.OnConversationUpdated -> {
                Log.d(TAG, "OnConversationUpdated response returned with request id: ${event.conversationUpdatedEvent.requestID}")
                updateConversationItems.removeAll { it.requestId == event.conversationUpdatedEvent.requestID }

                // A finished conversation update may unblock fetches that shouldFetchConversations
                // or shouldFetchRangeRevision held back because of unsent deletes.
                sendAnyPendingFetchRequests(sync)

                Log.d(TAG, "UpdateConversationRequest list count: ${updateConversationItems.size}")
                delegate.onConversationUpdate(event)
            }

            is RemoteSyncEventHandler.OnUpdateItemComplete -> {
                Log.d(TAG, "OnUpdateItemComplete response returned with request id: ${event.updateItemCompleteEvent.requestID}")
                updateItems.removeAll { it.requestId == event.updateItemCompleteEvent.requestID }

                sendAnyPendingFetchRequests(sync)

                Log.d(TAG, "UpdateItemRequest list count: ${updateItems.size}")
                delegate.onUpdateItemComplete(event)
            }

            is RemoteSyncEventHandler.OnUpdateItemsComplete -> {
                Log.d(TAG, "OnUpdateItemsComplete response returned with request id: ${event.updateItemsCompleteEvent.requestID}")
                // Unlike OnUpdateItemComplete, this batch response releases no pending fetches.
                updateItems.removeAll { it.requestId == event.updateItemsCompleteEvent.requestID }
                delegate.onUpdateItemsComplete(event)
            }

            is RemoteSyncEventHandler.OnFetchRangeComplete -> {
                Log.d(TAG, "OnFetchRangeComplete response returned with request id: ${event.fetchRangeCompleteEvent.requestID}")
                fetchRangeItems.removeAll { it.requestId == event.fetchRangeCompleteEvent.requestID }

                // After a range fetch, each queued update that is read and not deleted is resent
                // unless the fetched items mark the same server id deleted. Example: a queued read
                // update for serverId 42 is dropped when the range holds item 42 with itemDeleted
                // set, and resent otherwise.
                if (updateItems.isNotEmpty()) {
                    val updateItemsToUpdate = updateItems.filter { !it.isDeleted && it.isRead }
                    val deletedItems = event.fetchRangeCompleteEvent.itemsList.filter { it.itemDeleted }

                    if (updateItemsToUpdate.isNotEmpty()) {
                        updateItemsToUpdate.forEach { updateItem ->
                            val deletedItem = deletedItems.firstOrNull { it.serverID == updateItem.serverId }
                            if (deletedItem == null) {
                                sendRequest(updateItem, sync)
                            }
                            // sendRequest appended the resent copy at the end, and remove drops
                            // the first equal element, the original entry, so a resent update
                            // moves to the end with its new id; a skipped one is simply dropped.
                            updateItems.remove(updateItem)
                        }
                    }
                }

                Log.d(TAG, "FetchRangeRevisionRequest list count: ${fetchRangeItems.size}")
                delegate.onFetchRangeComplete(event)
            }

            is RemoteSyncEventHandler.OnFetchConversationComplete -> {
                Log.d(TAG, "OnFetchConversationComplete response returned with request id: ${event.fetchConversationsCompleteEvent.requestID}")
                fetchConversationsListItems.removeAll { it.requestId == event.fetchConversationsCompleteEvent.requestID }
                fetchConversationsItems.removeAll { it.requestId == event.fetchConversationsCompleteEvent.requestID }

                Log.d(TAG, "FetchConversationsRequest list count: ${fetchConversationsItems.size}")
                Log.d(TAG, "FetchConversationsListRequest list count: ${fetchConversationsListItems.size}")
                delegate.onFetchConversationComplete(event)
            }

            is RemoteSyncEventHandler.OnNotificationUpdate -> {
                delegate.onNotificationUpdate(event)
            }

            is RemoteSyncEventHandler.OnSyncItemsComplete -> {
                Log.d(TAG, "OnSyncItemsComplete response returned with request id: ${event.syncItemsCompleteEvent.requestID}")
                syncItems.removeAll { it.requestId == event.syncItemsCompleteEvent.requestID }

                // Updates parked with serverId 0 or -1 are matched to synced items by client id
                // and replaced by a new request with the server id, item state and call duration
                // from the response, keeping the read and deleted flags. Example: a parked update
                // with clientId 7 and a synced item with clientID 7 and serverID 900 yield an
                // update for 900, which passes the serverId check and is sent.
                if (updateItems.isNotEmpty()) {
                    val preSyncUpdateRequests = updateItems.filter {
                        it.serverId == 0L || it.serverId == -1L
                    }

                    if (preSyncUpdateRequests.isNotEmpty()) {
                        val syncedItems = event.syncItemsCompleteEvent.itemsList
                        syncedItems.forEach { syncedItem ->
                            val request = preSyncUpdateRequests.firstOrNull { it.clientId == syncedItem.clientID }
                            if (request != null) {
                                // The parked request is removed before sending so the rewritten
                                // request replaces it instead of sitting beside it.
                                updateItems.remove(request)

                                sendRequest(
                                        SyncRequest.UpdateItemRequest(
                                                syncedItem.serverID,
                                                request.isRead,
                                                request.isDeleted,
                                                syncedItem.itemState,
                                                request.clientId,
                                                syncedItem.callDuration
                                        ),
                                        sync
                                )
                            }
                        }
                    }
                }

                else {
                    // Pending fetches are released here only when no updates are queued at all;
                    // otherwise they wait for a later completion event.
                    sendAnyPendingFetchRequests(sync)
                }

                Log.d(TAG, "SyncItemRequest list count: ${syncItems.size}")
                delegate.onSyncItemsComplete(event)
            }

            is RemoteSyncEventHandler.OnSetAccounts -> {
                delegate.onSetAccounts(event)
            }

            is RemoteSyncEventHandler.OnError -> {

                // Only errors with a non-empty code clear queue entries; every error still reaches
                // the delegate.
                if(event.onErrorEvent.errorCode.isNotEmpty()) {

                    Log.fail(TAG, "Error returned from remote sync: Error code: ${event.onErrorEvent.errorCode} Error message:" +
                            " ${event.onErrorEvent.errorMessage} Request id: ${event.onErrorEvent.requestID}")

                    // The failing request id is purged from all seven queues and is not retried.
                    syncItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                    updateItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                    updateConversationItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                    fetchConversationsItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                    fetchConversationsListItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                    fetchRangeItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                    getMessageCountItems.removeAll { it.requestId == event.onErrorEvent.requestID }
                }

                delegate.onError(event)
            }

            is RemoteSyncEventHandler.OnItemsUpdated -> {
                delegate.onItemsUpdated(event)
            }
        }
    }

    /**
     * Determines & sends any pending fetch requests
     */
    private fun sendAnyPendingFetchRequests(sync: RemoteSync) {
        // Conversation fetches take precedence; range fetches are considered only when
        // conversation fetches are not due.
        if (shouldFetchConversations()) {
            sendFetchRequests(sync)
        }
        else if (shouldFetchRangeRevision()) {
            sendFetchRangeRevisionRequests(sync)
        }
    }

    /**
     * Determines if there are any pending fetch request need to be sent
     */
    private fun shouldFetchConversations(): Boolean {
        // Fetches wait while any sync item is unsent or any unsent update or conversation update
        // is a delete; unsent updates that are not deletes do not block here.
        if (fetchConversationsItems.filterNotSent().isEmpty() && fetchConversationsListItems.filterNotSent().isEmpty()) {
            return false
        }

        val syncItemRequests = syncItems.filterNotSent()
        if (syncItemRequests.isNotEmpty()) {
            return false
        }

        val hasDeletedUpdateItems = updateItems.filterNotSent().any { it.isDeleted }
        if (hasDeletedUpdateItems) {
            return false
        }

        val hasDeletedUpdateConversationItems = updateConversationItems.filterNotSent().any { it.isDeleted }
        if (hasDeletedUpdateConversationItems) {
            return false
        }

        return true
    }

    /**
     * Same blocking rules as shouldFetchConversations, applied to the range queue.
     */
    private fun shouldFetchRangeRevision(): Boolean {
        if (fetchRangeItems.filterNotSent().isEmpty()) {
            return false
        }

        val syncItemRequests = syncItems.filterNotSent()
        if (syncItemRequests.isNotEmpty()) {
            return false
        }

        val hasDeletedUpdateItems = updateItems.filterNotSent().any { it.isDeleted }
        if (hasDeletedUpdateItems) {
            return false
        }

        val hasDeletedUpdateConversationItems = updateConversationItems.filterNotSent().any { it.isDeleted }
        if (hasDeletedUpdateConversationItems) {
            return false
        }

        return true
    }

    /**
     * Appends the three persisted change queues for data to the in-memory lists; each stored list
     * is overwritten with an empty one only after a successful read, so a failed read leaves it
     * for the next init. Disposing the returned Disposable cancels any retrieval still running.
     */
    fun init(context: Context, data: RemoteSyncData): Disposable {
        Log.d(TAG, "SyncController init called for ${data.key}")

        val initUpdateItems = RemoteSyncStorage.retrieveUpdateItemPendingList(context, data)
            .doOnSuccess {
                Log.d(TAG, "List of: $it UpdateItemsRequest is returned from RemoteSyncStorage")
                updateItems.addAll(it)
            }
            .doOnSuccess { RemoteSyncStorage.saveUpdateItemPendingList(context, data, emptyList()) }
            .doOnError { Log.d(TAG, "Error occurred while retrieving update items from storage. Error :$it") }

        val initUpdateConversationItems = RemoteSyncStorage.retrieveUpdateConversationPendingList(context, data)
            .doOnSuccess {
                Log.d(TAG, "List of: $it UpdateConversationRequest is returned from RemoteSyncStorage")
                updateConversationItems.addAll(it)
            }
            .doOnSuccess { RemoteSyncStorage.saveUpdateConversationPendingList(context, data, emptyList()) }
            .doOnError { Log.d(TAG, "Error occurred while retrieving update conversation items from storage. Error :$it") }

        val initSyncItems = RemoteSyncStorage.retrieveRemoteSyncPendingList(context, data)
            .doOnSuccess {
                Log.d(TAG, "List of: $it SyncItemRequest is returned from RemoteSyncStorage")
                syncItems.addAll(it)
             }
            .doOnSuccess { RemoteSyncStorage.saveSyncItemPendingList(context, data, emptyList()) }
            .doOnError { Log.d(TAG, "Error occurred while retrieving sync items from storage. Error :$it") }

        // Single.merge subscribes to all three sources; the lists fill in whatever order the
        // sources succeed, and an error from one source ends the merged subscription.
        return Single.merge(initUpdateItems, initSyncItems, initUpdateConversationItems)
            .subscribe(
                {
                    Log.d(TAG, "Fetching data from remote sync storage and populating local fields completed")
                },
                { Log.d(TAG, "Error occurred while retrieving sync items from storage. Error :$it") }
            )
    }

    /**
     * Persists only unsent change requests; sent but unanswered ones and all fetch requests are
     * lost when the lists are cleared.
     */
    fun dispose(context: Context, data: RemoteSyncData) {
        Log.d(TAG, "SyncController dispose called for ${data.key}")

        Log.d(TAG, "Storing list of: ${syncItems.size} SyncItemRequest to storage")
        Log.d(TAG, "Storing list of: ${updateItems.size} UpdateItemRequest to storage")
        Log.d(TAG, "Storing list of: ${updateConversationItems.size} UpdateConversationRequest to storage")

        // The saves read the filtered lists from these fields, so they must run before the clears
        // below.
        RemoteSyncStorage.saveSyncItemPendingList(context, data, syncItems.filterNotSent())
        RemoteSyncStorage.saveUpdateItemPendingList(context, data, updateItems.filterNotSent())
        RemoteSyncStorage.saveUpdateConversationPendingList(context, data, updateConversationItems.filterNotSent())

        syncItems.clear()
        updateItems.clear()
        updateConversationItems.clear()

        fetchConversationsItems.clear()
        fetchConversationsListItems.clear()
        fetchRangeItems.clear()
        getMessageCountItems.clear()
    }

    /**
     * -1 is the not-sent marker; delegateRequest replaces it only when the connection is
     * Connected.
     */
    private fun <T : SyncRequest> List<T>.filterNotSent() = this.filter { it.requestId == -1L }

    /**
     * Each sender adapts one RemoteSync call to the delegateRequest signature and returns -1 when
     * no connection is given, so the request still counts as unsent.
     */
    private val sendSyncItem: (request: SyncRequest.SyncItemRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.syncItem(request) ?: -1L }

    private val sendUpdateItem: (request: SyncRequest.UpdateItemRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.updateItem(request) ?: -1L }

    private val sendFetchRangeItem: (request: SyncRequest.FetchRangeRevisionRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.fetchRangeRevision(request) ?: -1L }

    private val sendConversationUpdateItem: (request: SyncRequest.UpdateConversationRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.updateConversation(request) ?: -1L }

    private val sendFetchConversationsItem: (request: SyncRequest.FetchConversationsRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.fetchConversations(request) ?: -1L }

    private val sendFetchConversationsListItem: (request: SyncRequest.FetchConversationsListRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.fetchConversationsList(request) ?: -1L }

    private val sendGetMessagesCountListItem: (request: SyncRequest.GetMessageCountRequest, connection: RemoteSync?) -> Long
        get() = { request, connection -> connection?.getMessageCount(request) ?: -1L }
}
