/*
 * Wraps each Remotesync.RemoteSyncEvents message from the SDK together with the SipRemoteSync
 * connection that produced it. A handler shared by several connections can then tell them apart.
 * There is one subclass for each event type, thirteen in all, and each keeps its payload in a
 * typed property. The class is sealed, so a `when` over these wrappers can be exhaustive, and
 * SyncDelegate offers one callback for each.
 */
package com.lanvino.common.controller.remotesync.connection

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.*

/**
 * One SDK event together with the connection it came from.
 */
sealed class RemoteSyncEventHandler(val sipRemoteSync: SipRemoteSync) {
    class OnSetAccounts(sipRemoteSync: SipRemoteSync, val setAccountsEvent: SetAccountsEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnConnectionState(sipRemoteSync: SipRemoteSync, val connectionStateEvent: ConnectionStateEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnSyncItemsComplete(sipRemoteSync: SipRemoteSync, val syncItemsCompleteEvent: SyncItemsCompleteEvent) : RemoteSyncEventHandler(sipRemoteSync)
    // The property is named onErrorEvent to match the SDK type OnErrorEvent, unlike the other
    // properties, which drop the "On".
    class OnError(sipRemoteSync: SipRemoteSync, val onErrorEvent: OnErrorEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnItemsUpdated(sipRemoteSync: SipRemoteSync, val itemsUpdatedEvent: ItemsUpdatedEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnNotificationUpdate(sipRemoteSync: SipRemoteSync, val notificationUpdateEvent: NotificationUpdateEvent) : RemoteSyncEventHandler(sipRemoteSync)
    // The class name is singular, but it carries the SDK's plural FetchConversationsCompleteEvent.
    class OnFetchConversationComplete(sipRemoteSync: SipRemoteSync, val fetchConversationsCompleteEvent: FetchConversationsCompleteEvent) : RemoteSyncEventHandler(sipRemoteSync)
    // The class name says "Updated", while SyncDelegate's callback for it is onConversationUpdate.
    class OnConversationUpdated(sipRemoteSync: SipRemoteSync, val conversationUpdatedEvent: ConversationUpdatedEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnFetchRangeComplete(sipRemoteSync: SipRemoteSync, val fetchRangeCompleteEvent: FetchRangeCompleteEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnMessageCount(sipRemoteSync: SipRemoteSync, val messageCountEvent: MessageCountEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnUpdateItemComplete(sipRemoteSync: SipRemoteSync, val updateItemCompleteEvent: UpdateItemCompleteEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnUpdateItemsComplete(sipRemoteSync: SipRemoteSync, val updateItemsCompleteEvent: UpdateItemsCompleteEvent) : RemoteSyncEventHandler(sipRemoteSync)
    class OnTimestampDelta(sipRemoteSync: SipRemoteSync, val timestampDeltaEvent: TimestampDeltaEvent) : RemoteSyncEventHandler(sipRemoteSync)
}
