package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class FetchConversationsListRequest(
    val list: List<String>
) : SyncRequestNew(), Comparable<SyncRequestNew> {
    override fun send(sync: SipRemoteSync): Long =
        sync.fetchConversations(list)

    /**
     * Orders as FetchConversationsRequest does: after FetchRangeRevisionRequest (1), tied with
     * either conversation fetch (0), before any other request (-1).
     */
    override fun compareTo(other: SyncRequestNew): Int =
        when (other) {
            is FetchRangeRevisionRequest -> 1
            is FetchConversationsRequest, is FetchConversationsListRequest -> 0
            else -> -1
        }
}
