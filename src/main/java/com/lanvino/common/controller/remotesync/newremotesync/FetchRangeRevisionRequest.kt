/*
 * Carries every parameter of a revision-range fetch for one conversation and account sync string.
 * send forwards them positionally to fetchRangeRevision and returns its Long result.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class FetchRangeRevisionRequest(
    val lowestRevision: Long,
    val highestRevision: Long,
    val listItemTypes: List<Int>,
    val conversationID: String,
    val accountSync: String,
    val includeDeleted: Boolean,
    val numberOfMessages: Int,
    val offset: Int,
    val ascending: Boolean
) : SyncRequestNew(), Comparable<SyncRequestNew> {
    override fun send(sync: SipRemoteSync): Long {
        return sync.fetchRangeRevision(
            lowestRevision,
            highestRevision,
            listItemTypes,
            conversationID,
            accountSync,
            includeDeleted,
            numberOfMessages,
            offset,
            ascending
        )
    }

    /**
     * Ties with another revision fetch and sorts before every other request, which agrees with
     * conversation fetches returning 1 against it.
     */
    override fun compareTo(other: SyncRequestNew): Int =
        when (other) {
            is FetchRangeRevisionRequest -> 0
            else -> -1
        }
}
