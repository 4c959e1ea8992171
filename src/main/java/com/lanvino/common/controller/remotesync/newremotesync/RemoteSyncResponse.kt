/*
 * Wraps each SDK remote sync event in its own subtype of a sealed class, so a when over
 * RemoteSyncResponse can be exhaustive. Every subtype keeps the raw event and exposes its
 * requestID through the shared requestId property.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.pb.Remotesync

/**
 * A response emitted from the remote sync.
 */
sealed class RemoteSyncResponse {

    /**
     * Each subtype sets this once at construction by reading event.requestID, so it does not track
     * later changes to the event.
     */
    abstract val requestId: Long

    class SyncItemsComplete(val event: Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class FetchConversationComplete(val event: Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent) :
        RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class FetchRangeComplete(val event: Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class UpdateItemComplete(val event: Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class UpdateItemsComplete(val event: Remotesync.RemoteSyncEvents.UpdateItemsCompleteEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class ConversationUpdated(val event: Remotesync.RemoteSyncEvents.ConversationUpdatedEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class MessageCount(val event: Remotesync.RemoteSyncEvents.MessageCountEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    class SetAccounts(val event: Remotesync.RemoteSyncEvents.SetAccountsEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

    /**
     * SDK error events carry a requestID too, so an error can be matched to a request like any
     * completion.
     */
    class Error(val event: Remotesync.RemoteSyncEvents.OnErrorEvent) : RemoteSyncResponse() {
        override val requestId: Long = event.requestID
    }

}
