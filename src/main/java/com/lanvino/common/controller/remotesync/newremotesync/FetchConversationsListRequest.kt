package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class FetchConversationsListRequest(
    val list: List<String>
) : SyncRequestNew(), Comparable<SyncRequestNew> {
    override fun send(sync: SipRemoteSync): Long =
        sync.fetchConversations(list)

    /**
     * Ties only with FetchConversationsRequest. Every other request, SetAccountsRequest included,
     * compares as -1.
     */
    override fun compareTo(other: SyncRequestNew): Int =
        when (other) {
            is SetAccountsRequest -> -1
            is FetchConversationsRequest -> 0
            else -> -1
        }
}
