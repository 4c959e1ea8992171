/*
 * Describes one conversation update for remote sync. send passes its fields straight to
 * SipRemoteSync.updateConversation and returns that call's Long. compareTo ranks it against other
 * requests by their type alone.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class UpdateConversationRequest(val accountSync: String, val conversationID: String, val hiClientCreatedTime: Long, val areItemsRead: Boolean, val isDeleted: Boolean) :
        SyncRequestNew(), Comparable<SyncRequestNew> {

    override fun send(sync: SipRemoteSync): Long
    {
        return sync.updateConversation(accountSync, conversationID, hiClientCreatedTime, areItemsRead, isDeleted)
    }

    /**
     * Ranks this before account and item-sync requests, equal to any other conversation update,
     * and after everything else.
     */
    override fun compareTo(other: SyncRequestNew): Int
    {
        return when (other)
        {
            is SetAccountsRequest, is SyncItemRequest -> -1
            is UpdateConversationRequest              -> 0
            else                                      -> 1
        }
    }
}
