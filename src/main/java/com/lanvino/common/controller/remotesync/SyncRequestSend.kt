/*
 * Extension functions on RemoteSync, one for each SyncRequest subclass. Each one spreads the
 * request's fields into the positional arguments of the matching RemoteSync method and returns
 * that method's Long result, so callers can send a stored request without unpacking it themselves.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.remotesync.connection.RemoteSync

fun RemoteSync.syncItem(request: SyncRequest.SyncItemRequest): Long = syncItem(request.item)

fun RemoteSync.updateItem(request: SyncRequest.UpdateItemRequest): Long = with(request) {
    // The order differs from the constructor: clientId goes second, right after serverId, and
    // isRead, isDeleted and state come before callDuration.
    updateItem(serverId, clientId, isRead, isDeleted, state, callDuration)
}

fun RemoteSync.updateConversation(request: SyncRequest.UpdateConversationRequest): Long = with(request) {
    updateConversation(accountSync, conversationID, hiClientCreatedTime, areItemsRead, isDeleted)
}

fun RemoteSync.fetchConversations(request: SyncRequest.FetchConversationsRequest): Long = with(request) {
    fetchConversations(lowestClientCreatedTime, highestClientCreatedTime, count, offset)
}

/**
 * A single List argument selects the list overload of fetchConversations, not the four-argument
 * time-range one used above.
 */
fun RemoteSync.fetchConversationsList(request: SyncRequest.FetchConversationsListRequest): Long = fetchConversations(request.list)

fun RemoteSync.fetchRangeRevision(request: SyncRequest.FetchRangeRevisionRequest): Long = with(request) {
    fetchRangeRevision(lowestRevision, highestRevision, listItemTypes, conversationID, accountSync, includeDeleted,
            numberOfMessages, offset, ascending)
}

fun RemoteSync.getMessageCount(request: SyncRequest.GetMessageCountRequest): Long =
        getMessageCount(request.accountSyncString, request.list)
