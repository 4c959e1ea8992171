/*
 * Queues outgoing sync requests and sends them one at a time while the connection is Connected,
 * recording each sent request by the id the send function returns. processRequest enqueues and may
 * send; processResponse clears the answered id and sends the next queued request. Update requests
 * without a server id wait in a side list until a SyncItemsComplete response supplies one for
 * their client id.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import java.util.ArrayList
import java.util.HashMap
import java.util.PriorityQueue
import java.util.Queue

class RequestController : SyncRequestController {
    /**
     * Keyed by the id sendFunc returned; an entry is removed when a response with that id arrives.
     */
    private val sentItems: MutableMap<Long, SyncRequestNew> = HashMap()
    private val notSyncedYet: MutableList<UpdateItemRequest> = ArrayList()
    /**
     * Polled in priority order, so the request sent is the queue head and not necessarily the one
     * just added.
     */
    private val sendingQueue: Queue<SyncRequestNew> = PriorityQueue()

    override fun processRequest(request: SyncRequestNew,
                                sync: RemoteSyncConnection,
                                sendFunc: (SyncRequestNew) -> Long?): Long? {
        if (request is UpdateItemRequest) {
            // Items without a server id are held back until the server assigns one
            if (request.serverId == 0L || request.serverId == -1L) {
                notSyncedYet.add(request)
                return null
            }
        }

        fun addItemRequest(request: SyncRequestNew) = sendingQueue.add(request)

        addItemRequest(request)
        var requestId : Long? = null
        if (isConnected(sync)) {
            val nextRequest = sendingQueue.poll()
            val sendingRequestId = sendFunc(nextRequest)
            sendingRequestId?.let { sentItems[it] = nextRequest }
            requestId = sendingRequestId
        }
        // This is null when the request is held, the connection is not Connected, or sendFunc
        // gives no id. Otherwise it is the id of whichever request was polled.
        return requestId
    }


    override fun processResponse(response: RemoteSyncResponse,
                                 sync: RemoteSyncConnection,
                                 sendFunc: (SyncRequestNew) -> Long): RemoteSyncResponse {
        val requestId : Long
        when(response){
            is RemoteSyncResponse.SyncItemsComplete -> {

                if (notSyncedYet.isNotEmpty()) {
                    response.event.itemsList.map { item ->
                        val request = notSyncedYet.firstOrNull{ it.clientId == item.clientID }
                        if (request != null) {
                            notSyncedYet.removeAt(notSyncedYet.indexOf(request))
                            val updateRequest = UpdateItemRequest(
                                serverId = item.serverID,
                                isRead = request.isRead,
                                isDeleted = request.isDeleted,
                                state = item.itemState,
                                clientId = request.clientId,
                                callDuration = item.callDuration)
                            sendingQueue.add(updateRequest)
                        }
                    }
                }
                requestId = response.event.requestID
            }
            is RemoteSyncResponse.UpdateItemsComplete,
            is RemoteSyncResponse.FetchRangeComplete,
            is RemoteSyncResponse.FetchConversationComplete,
            is RemoteSyncResponse.ConversationUpdated,
            is RemoteSyncResponse.UpdateItemComplete,
            is RemoteSyncResponse.MessageCount,
            is RemoteSyncResponse.SetAccounts,
            is RemoteSyncResponse.Error -> {
                requestId = response.requestId
            }
        }

        sentItems.remove(requestId)
        // Sends at most one queued request per response, and only while Connected; otherwise the
        // queue waits for the next response or request.
        if (sendingQueue.isNotEmpty() && isConnected(sync)) {
            val request = sendingQueue.poll()
            val sendingRequestId = sendFunc(request)
            sentItems.put(sendingRequestId, request)
        }

        return response
    }

    private fun isConnected(connection: RemoteSyncConnection): Boolean {
        val state = connection.state
        return state === ERemoteSyncStateNew.Connected
    }
}
