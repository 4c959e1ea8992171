// Stands in for the vendor SDK's remote sync callback interface and its no-op adapter.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.*;

/** Receives a client's events, in order, on the SDK callback thread. */
public abstract class SipRemoteSyncHandler {
    public abstract void onSetAccounts(SipRemoteSync sync, SetAccountsEvent event);
    public abstract void onConnectionState(SipRemoteSync sync, ConnectionStateEvent event);
    public abstract void onSyncItemsComplete(SipRemoteSync sync, SyncItemsCompleteEvent event);
    public abstract void onError(SipRemoteSync sync, OnErrorEvent event);
    public abstract void onItemsUpdated(SipRemoteSync sync, ItemsUpdatedEvent event);
    public abstract void onNotificationUpdate(SipRemoteSync sync, NotificationUpdateEvent event);
    public abstract void onFetchConversationComplete(SipRemoteSync sync, FetchConversationsCompleteEvent event);
    public abstract void onConversationUpdated(SipRemoteSync sync, ConversationUpdatedEvent event);
    public abstract void onFetchRangeComplete(SipRemoteSync sync, FetchRangeCompleteEvent event);
    public abstract void onMessageCount(SipRemoteSync sync, MessageCountEvent event);
    public abstract void onUpdateItemComplete(SipRemoteSync sync, UpdateItemCompleteEvent event);
    public abstract void onUpdateItemsComplete(SipRemoteSync sync, UpdateItemsCompleteEvent event);
    public abstract void onTimestampDelta(SipRemoteSync sync, TimestampDeltaEvent event);

    public static class SipRemoteSyncAdapter extends SipRemoteSyncHandler {
        @Override public void onSetAccounts(SipRemoteSync sync, SetAccountsEvent event) {}
        @Override public void onConnectionState(SipRemoteSync sync, ConnectionStateEvent event) {}
        @Override public void onSyncItemsComplete(SipRemoteSync sync, SyncItemsCompleteEvent event) {}
        @Override public void onError(SipRemoteSync sync, OnErrorEvent event) {}
        @Override public void onItemsUpdated(SipRemoteSync sync, ItemsUpdatedEvent event) {}
        @Override public void onNotificationUpdate(SipRemoteSync sync, NotificationUpdateEvent event) {}
        @Override public void onFetchConversationComplete(SipRemoteSync sync, FetchConversationsCompleteEvent event) {}
        @Override public void onConversationUpdated(SipRemoteSync sync, ConversationUpdatedEvent event) {}
        @Override public void onFetchRangeComplete(SipRemoteSync sync, FetchRangeCompleteEvent event) {}
        @Override public void onMessageCount(SipRemoteSync sync, MessageCountEvent event) {}
        @Override public void onUpdateItemComplete(SipRemoteSync sync, UpdateItemCompleteEvent event) {}
        @Override public void onUpdateItemsComplete(SipRemoteSync sync, UpdateItemsCompleteEvent event) {}
        @Override public void onTimestampDelta(SipRemoteSync sync, TimestampDeltaEvent event) {}
    }
}
