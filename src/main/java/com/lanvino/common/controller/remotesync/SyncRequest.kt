/*
 * A sealed set of parameter holders, each matching the arguments of one RemoteSync call; the
 * extension functions in SyncRequestSend unpack them. requestId is declared in the base class
 * body, outside every data-class constructor.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.pb.Remotesync

/**
 * A request [SyncController] sends over a connection; [requestId] stays -1 until it is sent.
 */
sealed class SyncRequest {
    /**
     * Because it is not a constructor parameter, it is left out of equals, hashCode, toString and
     * copy. A copy() starts again at -1, and two requests that differ only in their id compare
     * equal.
     */
    var requestId: Long = -1L

    data class SyncItemRequest(val item: Remotesync.RemoteSyncItem) : SyncRequest()

    /**
     * clientId and callDuration default to "" and 0 when a caller leaves them out.
     */
    data class UpdateItemRequest(val serverId: Long, val isRead: Boolean, val isDeleted: Boolean, val state: Int,
                                 val clientId: String = "", val callDuration: Int = 0) : SyncRequest()

    data class UpdateConversationRequest(val accountSync: String, val conversationID: String, val hiClientCreatedTime: Long,
                                         val areItemsRead: Boolean, val isDeleted: Boolean) : SyncRequest()

    data class FetchConversationsRequest(val lowestClientCreatedTime: Long, val highestClientCreatedTime: Long,
                                         val count: Int, val offset: Int) : SyncRequest()

    data class FetchConversationsListRequest(val list: List<String>) : SyncRequest()

    data class FetchRangeRevisionRequest(val lowestRevision: Long, val highestRevision: Long, val listItemTypes: List<Int>,
                                         val conversationID: String, val accountSync: String, val includeDeleted: Boolean,
                                         val numberOfMessages: Int, val offset: Int, val ascending: Boolean) : SyncRequest()

    data class GetMessageCountRequest(val accountSyncString: String, val list: ArrayList<Int>) : SyncRequest()
}
