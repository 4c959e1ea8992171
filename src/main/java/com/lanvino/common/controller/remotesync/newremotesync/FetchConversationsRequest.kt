/*
 * Describes a conversation fetch by a client creation time window, a page size and an offset. send
 * passes these values to the SDK and returns its Long result.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class FetchConversationsRequest(
    val lowestClientCreatedTime: Long,
    val highestClientCreatedTime: Long,
    val count: Int,
    val offset: Int
) : SyncRequestNew(), Comparable<SyncRequestNew> {
    /**
     * Arguments are positional, so the lowest and highest times must stay in this order to keep
     * the window the right way round.
     */
    override fun send(sync: SipRemoteSync): Long {
        return sync.fetchConversations(lowestClientCreatedTime, highestClientCreatedTime, count, offset)
    }

    /**
     * Sorts after FetchRangeRevisionRequest (1), ties with either conversation fetch (0), and
     * sorts before any other request (-1).
     */
    override fun compareTo(other: SyncRequestNew): Int =
        when (other) {
            is FetchRangeRevisionRequest -> 1
            is FetchConversationsRequest, is FetchConversationsListRequest -> 0
            else -> -1
        }
}
