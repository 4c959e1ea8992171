/*
 * Has one callback for each RemoteSyncEventHandler subclass, thirteen in all. Each callback takes
 * its typed event wrapper, so a receiver gets the SDK payload together with the SipRemoteSync
 * connection it came from.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

/**
 * Receives the events [SyncController] handled.
 */
interface SyncDelegate {
    fun onConnectionState(event: RemoteSyncEventHandler.OnConnectionState)
    fun onTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta)
    fun onMessageCount(event: RemoteSyncEventHandler.OnMessageCount)
    /**
     * The method is called onConversationUpdate, but its event class is OnConversationUpdated.
     */
    fun onConversationUpdate(event: RemoteSyncEventHandler.OnConversationUpdated)
    fun onUpdateItemComplete(event: RemoteSyncEventHandler.OnUpdateItemComplete)
    fun onUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete)
    fun onFetchRangeComplete(event: RemoteSyncEventHandler.OnFetchRangeComplete)
    /**
     * The event name is singular here, but it wraps the SDK's plural
     * FetchConversationsCompleteEvent.
     */
    fun onFetchConversationComplete(event: RemoteSyncEventHandler.OnFetchConversationComplete)
    fun onNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate)
    fun onSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete)
    fun onSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts)
    fun onError(event: RemoteSyncEventHandler.OnError)
    fun onItemsUpdated(event: RemoteSyncEventHandler.OnItemsUpdated)
}
